/*
 * Circular measurement built on the area base class. Width holds the diameter, so getRadius is
 * width / 2, and the stored position is the circle's centre. Positioning and resizing shift that
 * centre so the whole circle stays inside the bounds.
 */
package com.zentetor.flirone.sdk.measurements;

public class CircleMeasurement extends AreaMeasurement {

	public CircleMeasurement(int ident) {
		super(ident);
	}

	@Override
	@Deprecated
	public void setSize(int width, int height) {
		// Width and height are both the diameter, so unequal values are rejected.
		if (width != height) {
			throw new IllegalArgumentException("Unsupported size");
		}
		super.setSize(width, height);
	}

	@Override
	public void setPosition(int x, int y, int maxX, int maxY) {
		// Keeps the centre between radius and max minus radius; for radius 10 and maxX 100, x 5
		// becomes 10 and x 95 becomes 90.
		int radius = getRadius();
		final int xWithingBounds = Math.max(x, radius);
		final int yWithingBounds = Math.max(y, radius);

		setPosition(Math.min(xWithingBounds, maxX - radius),
				Math.min(yWithingBounds, maxY - radius));
	}

	public final void setRadius(int radius) {
		// Moves the centre away from the top or left edge; at position (3, 50) with radius 10 it
		// becomes (10, 50).
		if (radius > Math.min(mXPos, mYPos)) {
			int x = Math.max(mXPos, radius);
			int y = Math.max(mYPos, radius);
			setPosition(x, y);
		}
		setSize(radius * 2, radius * 2);
	}

	public final void setRadius(int radius, int maxX, int maxY) {
		// Caps the radius at half of each bound, then pulls the centre inward if the far edge
		// would overflow. For maxX 100, maxY 60, radius 40 and centre (90, 20), the radius becomes
		// 30 and the centre moves to (70, 20).
		int possibleRadius = Math.min(maxX / 2, Math.min(maxY / 2, radius));
		int maxRadius = Math.min(maxX - mXPos, maxY - mYPos);
		if (possibleRadius > maxRadius) {
			int x = Math.min(mXPos, maxX - possibleRadius);
			int y = Math.min(mYPos, maxY - possibleRadius);
			setPosition(x, y);
		}
		setRadius(possibleRadius);
	}

	public final int getRadius() {
		return getWidth() / 2;
	}

	@Override
	public boolean containsPoint(int x, int y) {
		double distance = Math.sqrt(Math.pow(x - getX(), 2) + Math.pow(y - getY(), 2));
		// The comparison is strict, so points exactly on the rim are outside.
		return getRadius() > distance;
	}

	@Override
	public boolean containsPoint(int x, int y, int margin) {
		double distance = Math.sqrt(Math.pow(x - getX(), 2) + Math.pow(y - getY(), 2));
		return getRadius() + margin > distance;
	}
}
