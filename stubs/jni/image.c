/*
 * Stand-in for the absent native library "systemimage" and the absent FLIR One USB thermal
 * camera it drives (see standin.h). This part is the stored images: the file the camera writes
 * for a photo or a panorama, and the natives of FlirImage that read it.
 *
 * The file is a JPEG (written by android.graphics.Bitmap.compress, EXIF by
 * android.media.ExifInterface) followed by an IR trailer that JPEG readers ignore:
 *   IrHeader (magic "SIMIR1", sizes, palette, fusion, span, emissivity, time, unstable flag,
 *   location, the measurement table), float kelvin[gh][gw], uint8 luma[vh][vw],
 *   then a footer of 12 bytes: uint64 offset of the header, "SIMR".
 */
#include "standin.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_zentetor_flirone_sdk_FlirImage_##name

typedef struct {
    char magic[8];
    int32_t gw, gh, vw, vh, fusion, autospan, unstable, reversed;
    double lo, hi, emissivity, lat, lon;
    int64_t time;
    char palette[64];
    int32_t meas[NMEAS][7];
} IrHeader;

static pthread_mutex_t io_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t IL = PTHREAD_MUTEX_INITIALIZER;
static Img img;         /* the image FlirImage loaded */

/* ---- writing ---- */

static jstring str(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

static void exif_set(JNIEnv *env, jobject exif, const char *tag, const char *value) {
    jstring t = str(env, tag), v = str(env, value);
    (*env)->CallVoidMethod(env, exif, J.exif_set, t, v);
    (*env)->DeleteLocalRef(env, t);
    (*env)->DeleteLocalRef(env, v);
}

static void dms(double v, char *out, size_t n) {
    int d, m;
    double s;
    v = fabs(v);
    d = (int) v;
    m = (int) ((v - d) * 60);
    s = ((v - d) * 60 - m) * 60;
    snprintf(out, n, "%d/1,%d/1,%ld/1000", d, m, lround(s * 1000));
}

/* The JPEG of bmp, its EXIF (date, and GPS when there is a location). */
static int write_jpeg(JNIEnv *env, const char *path, jobject bmp, const Img *im) {
    jstring p = str(env, path);
    jobject out = (*env)->NewObject(env, J.fos_cls, J.fos_init, p), exif;
    jboolean ok;
    char buf[64];
    struct tm tm;
    time_t t = (time_t) im->time;
    if (check_exc(env) || !out) return 0;
    ok = (*env)->CallBooleanMethod(env, bmp, J.b_compress, J.jpeg, 95, out);
    ok = !check_exc(env) && ok;
    (*env)->CallVoidMethod(env, out, J.fos_close);
    if (check_exc(env) || !ok) return 0;

    exif = (*env)->NewObject(env, J.exif_cls, J.exif_init, p);
    if (check_exc(env) || !exif) return 0;
    localtime_r(&t, &tm);
    strftime(buf, sizeof buf, "%Y:%m:%d %H:%M:%S", &tm);
    exif_set(env, exif, "DateTime", buf);
    if (im->lat != 0 || im->lon != 0) {
        dms(im->lat, buf, sizeof buf);
        exif_set(env, exif, "GPSLatitude", buf);
        exif_set(env, exif, "GPSLatitudeRef", im->lat < 0 ? "S" : "N");
        dms(im->lon, buf, sizeof buf);
        exif_set(env, exif, "GPSLongitude", buf);
        exif_set(env, exif, "GPSLongitudeRef", im->lon < 0 ? "W" : "E");
    }
    (*env)->CallVoidMethod(env, exif, J.exif_save);
    return !check_exc(env);
}

static int write_trailer(const char *path, const Img *im) {
    IrHeader h;
    unsigned char foot[12];
    uint64_t off;
    int i, ok;
    FILE *f = fopen(path, "ab");
    if (!f) return 0;
    memset(&h, 0, sizeof h);
    memcpy(h.magic, "SIMIR1", 6);
    h.gw = im->gw;
    h.gh = im->gh;
    h.vw = im->y ? im->vw : 0;
    h.vh = im->y ? im->vh : 0;
    h.fusion = im->fusion;
    h.autospan = im->autospan;
    h.unstable = im->unstable;
    h.reversed = im->reversed;
    img_span(im, &h.lo, &h.hi);
    h.emissivity = im->emissivity;
    h.lat = im->lat;
    h.lon = im->lon;
    h.time = im->time;
    memcpy(h.palette, im->palette, sizeof h.palette);
    h.palette[sizeof h.palette - 1] = 0;
    for (i = 0; i < NMEAS; i++) {
        const Meas *m = &im->meas[i];
        int32_t row[7] = {m->type, m->id, m->enabled, m->x, m->y, m->w, m->h};
        memcpy(h.meas[i], row, sizeof row);
    }
    fseek(f, 0, SEEK_END);
    off = (uint64_t) ftell(f);
    memcpy(foot, &off, 8);
    memcpy(foot + 8, "SIMR", 4);
    ok = fwrite(&h, sizeof h, 1, f) == 1
        && fwrite(im->t, sizeof(float), (size_t) h.gw * h.gh, f) == (size_t) h.gw * h.gh
        && (h.vw == 0 || fwrite(im->y, 1, (size_t) h.vw * h.vh, f) == (size_t) h.vw * h.vh)
        && fwrite(foot, 1, 12, f) == 12;
    return fclose(f) == 0 && ok;
}

/* Writes im at path: the JPEG of bmp (or of the rendering of im when bmp is null), then, for a
   radiometric file, the trailer. Returns 0 when the file could not be written. */
int ir_write(JNIEnv *env, const char *path, const Img *im, jobject bmp, int radiometric) {
    int ok = 0, w = 2 * im->gw, h = 2 * im->gh;
    uint32_t *px = NULL;
    if (!path || !path[0] || !im->t) return 0;
    if (!bmp) {
        if (!(px = malloc(4 * (size_t) w * h)) || !(bmp = new_bitmap(env, w, h))) {
            free(px);
            return 0;
        }
        render(im, NULL, pal_lut(im->palette), px, w, h);
        bitmap_set(env, bmp, px, w, h);
        free(px);
    }
    pthread_mutex_lock(&io_lock);
    ok = write_jpeg(env, path, bmp, im) && (!radiometric || write_trailer(path, im));
    pthread_mutex_unlock(&io_lock);
    return ok;
}

/* ---- reading ---- */

/* Opens path at its header when it ends with a valid IR trailer. */
static FILE *open_ir(const char *path, IrHeader *h) {
    unsigned char foot[12];
    uint64_t off;
    long size;
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    if (fseek(f, -12, SEEK_END) == 0 && (size = ftell(f) + 12) > 0 && fread(foot, 1, 12, f) == 12
        && memcmp(foot + 8, "SIMR", 4) == 0) {
        memcpy(&off, foot, 8);
        if (off + sizeof *h + 12 <= (uint64_t) size && fseek(f, (long) off, SEEK_SET) == 0
            && fread(h, sizeof *h, 1, f) == 1 && memcmp(h->magic, "SIMIR1", 7) == 0
            && h->gw > 0 && h->gh > 0 && h->vw >= 0 && h->vh >= 0
            && off + sizeof *h + 4 * (uint64_t) h->gw * h->gh + (uint64_t) h->vw * h->vh + 12 == (uint64_t) size)
            return f;
    }
    fclose(f);
    return NULL;
}

static int ir_read(const char *path, Img *im) {
    IrHeader h;
    int i;
    FILE *f = open_ir(path, &h);
    if (!f) return 0;
    memset(im, 0, sizeof *im);
    im->gw = h.gw;
    im->gh = h.gh;
    im->vw = h.vw;
    im->vh = h.vh;
    im->t = malloc(sizeof(float) * h.gw * h.gh);
    im->y = h.vw ? malloc((size_t) h.vw * h.vh) : NULL;
    if (!im->t || (h.vw && !im->y)
        || fread(im->t, sizeof(float), (size_t) h.gw * h.gh, f) != (size_t) h.gw * h.gh
        || (h.vw && fread(im->y, 1, (size_t) h.vw * h.vh, f) != (size_t) h.vw * h.vh)) {
        fclose(f);
        img_free(im);
        return 0;
    }
    fclose(f);
    im->fusion = h.fusion;
    im->autospan = h.autospan;
    im->unstable = h.unstable;
    im->reversed = h.reversed;
    im->lo = h.lo;
    im->hi = h.hi;
    im->emissivity = h.emissivity;
    im->lat = h.lat;
    im->lon = h.lon;
    im->time = h.time;
    memcpy(im->palette, h.palette, sizeof im->palette);
    im->palette[sizeof im->palette - 1] = 0;
    for (i = 0; i < NMEAS; i++) {
        Meas m = {h.meas[i][0], h.meas[i][1], h.meas[i][2], h.meas[i][3], h.meas[i][4], h.meas[i][5], h.meas[i][6]};
        im->meas[i] = m;
    }
    return 1;
}

/* ---- rotation by a quarter turn, clockwise when cw ---- */

static void *turn(const void *src, int w, int h, size_t size, int cw) {
    unsigned char *out = malloc(size * w * h);
    const unsigned char *s = src;
    int x, y;
    if (!out) return NULL;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            int nx = cw ? h - 1 - y : y, ny = cw ? x : w - 1 - x;
            memcpy(out + size * ((size_t) ny * h + nx), s + size * ((size_t) y * w + x), size);
        }
    return out;
}

static void rotate(Img *im, int cw) {
    float *t = turn(im->t, im->gw, im->gh, sizeof(float), cw);
    uint8_t *y = im->y ? turn(im->y, im->vw, im->vh, 1, cw) : NULL;
    int i, w = im->gw, h = im->gh;
    if (!t || (im->y && !y)) {
        free(t);
        free(y);
        return;
    }
    for (i = 0; i < NMEAS; i++) {
        Meas *m = &im->meas[i];
        int x = m->x, yy = m->y, mw = m->w;
        if (m->type == M_RECT) {
            m->x = cw ? h - yy - m->h : yy;
            m->y = cw ? x : w - x - mw;
            m->w = m->h;
            m->h = mw;
        } else {
            m->x = cw ? h - 1 - yy : yy;
            m->y = cw ? x : w - 1 - x;
        }
        m->x = m->x < 0 ? 0 : m->x;
        m->y = m->y < 0 ? 0 : m->y;
    }
    free(im->t);
    free(im->y);
    im->t = t;
    im->y = y;
    im->gw = h;
    im->gh = w;
    i = im->vw;
    im->vw = im->vh;
    im->vh = i;
}

/* ---- FlirImage natives: one loaded image ---- */

FN(jboolean, isImageIR)(JNIEnv *env, jclass c, jstring path) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    IrHeader h;
    FILE *f = open_ir(p, &h);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (f) fclose(f);
    return f ? JNI_TRUE : JNI_FALSE;
}

FN(void, loadImage)(JNIEnv *env, jobject self, jstring path) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    Img n;
    memset(&n, 0, sizeof n);
    if (!ir_read(p, &n)) memset(&n, 0, sizeof n);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    pthread_mutex_lock(&IL);
    img_free(&img);
    img = n;
    pthread_mutex_unlock(&IL);
}

FN(void, save)(JNIEnv *env, jobject self, jstring path, jobject bmp) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    Img copy;
    int ok;
    init_ids(env);
    pthread_mutex_lock(&IL);
    ok = img_copy(&copy, &img);
    pthread_mutex_unlock(&IL);
    if (ok && !ir_write(env, p, &copy, bmp, 1)) fprintf(stderr, "systemimage: cannot save %s\n", p ? p : "");
    img_free(&copy);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
}

FN(void, render)(JNIEnv *env, jobject self, jobject bmp) {
    int w, h;
    uint32_t *px;
    init_ids(env);
    if (!bitmap_size(env, bmp, &w, &h) || !(px = malloc(4 * (size_t) w * h))) return;
    pthread_mutex_lock(&IL);
    render(&img, NULL, pal_lut(img.palette), px, w, h);
    pthread_mutex_unlock(&IL);
    bitmap_set(env, bmp, px, w, h);
    free(px);
}

FN(void, getSpanColor)(JNIEnv *env, jobject self, jobject bmp) {
    span_bitmap(env, bmp, &img, &IL);
}

FN(void, rotateImage)(JNIEnv *env, jobject self, jint angle) {
    pthread_mutex_lock(&IL);
    if (img.t && (angle == 90 || angle == -90)) rotate(&img, angle == 90);
    pthread_mutex_unlock(&IL);
}

static int img_int(int which) {
    int v;
    pthread_mutex_lock(&IL);
    switch (which) {
        case 0: v = 2 * img.gw; break;
        case 1: v = 2 * img.gh; break;
        case 2: v = img.gw; break;
        case 3: v = img.gh; break;
        case 4: v = img.vw > 0 ? img.vw : 2 * img.gw; break;
        case 5: v = img.vh > 0 ? img.vh : 2 * img.gh; break;
        case 6: v = img.fusion; break;
        case 7: v = (int) img.time; break;
        default: v = img.unstable; break;
    }
    pthread_mutex_unlock(&IL);
    return v;
}

FN(jint, getRenderedWidth)(JNIEnv *env, jobject self) { return img_int(0); }
FN(jint, getRenderedHeight)(JNIEnv *env, jobject self) { return img_int(1); }
FN(jint, getRawIRWidth)(JNIEnv *env, jobject self) { return img_int(2); }
FN(jint, getRawIRHeight)(JNIEnv *env, jobject self) { return img_int(3); }
FN(jint, getVisualWidth)(JNIEnv *env, jobject self) { return img_int(4); }
FN(jint, getVisualHeight)(JNIEnv *env, jobject self) { return img_int(5); }
FN(jint, getFusionMode)(JNIEnv *env, jobject self) { return img_int(6); }
FN(jint, getImageCreationDateInfo)(JNIEnv *env, jobject self) { return img_int(7); }
FN(jboolean, isImageUnstable)(JNIEnv *env, jobject self) { return img_int(8) ? JNI_TRUE : JNI_FALSE; }

static double img_double(int which) {
    double a = 0, b = 0;
    pthread_mutex_lock(&IL);
    if (which < 2) img_span(&img, &a, &b);
    else if (which < 4) grid_minmax(&img, &a, &b);
    else a = img.emissivity;
    pthread_mutex_unlock(&IL);
    return which & 1 ? b : a;
}

FN(jdouble, getSpanMinTemperature)(JNIEnv *env, jobject self) { return img_double(0); }
FN(jdouble, getSpanMaxTemperature)(JNIEnv *env, jobject self) { return img_double(1); }
FN(jdouble, getMinTemperature)(JNIEnv *env, jobject self) { return img_double(2); }
FN(jdouble, getMaxTemperature)(JNIEnv *env, jobject self) { return img_double(3); }
FN(jdouble, getEmissivity)(JNIEnv *env, jobject self) { return img_double(4); }

FN(void, setFusionMode)(JNIEnv *env, jobject self, jint mode) {
    pthread_mutex_lock(&IL);
    img.fusion = mode;
    pthread_mutex_unlock(&IL);
}

FN(void, setPaletteTemperatureSpan)(JNIEnv *env, jobject self, jdouble lo, jdouble hi) {
    pthread_mutex_lock(&IL);
    img.autospan = 0;
    img.lo = lo;
    img.hi = hi;
    pthread_mutex_unlock(&IL);
}

FN(void, reversePalette)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&IL);
    img.reversed = !img.reversed;
    pthread_mutex_unlock(&IL);
}

FN(void, setPalette)(JNIEnv *env, jobject self, jstring name) {
    const char *p = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    if (!p) return;
    pthread_mutex_lock(&IL);
    snprintf(img.palette, sizeof img.palette, "%s", p);
    pthread_mutex_unlock(&IL);
    (*env)->ReleaseStringUTFChars(env, name, p);
}

FN(jstring, getPaletteName)(JNIEnv *env, jobject self) {
    char name[64];
    pthread_mutex_lock(&IL);
    memcpy(name, img.palette, sizeof name);
    pthread_mutex_unlock(&IL);
    return name[0] ? (*env)->NewStringUTF(env, name) : NULL;
}

FN(void, loadSpotMeasurement)(JNIEnv *env, jobject self, jobject m) { meas_load(env, m, M_SPOT, &img, &IL); }
FN(void, loadRectMeasurement)(JNIEnv *env, jobject self, jobject m) { meas_load(env, m, M_RECT, &img, &IL); }
FN(void, refreshSpotMeasurement)(JNIEnv *env, jobject self, jobject m) { meas_refresh(env, m, M_SPOT, &img, &IL); }
FN(void, refreshRectMeasurement)(JNIEnv *env, jobject self, jobject m) { meas_refresh(env, m, M_RECT, &img, &IL); }
