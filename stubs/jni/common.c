/*
 * Stand-in for the absent native library "systemimage" and the absent FLIR One USB thermal
 * camera it drives (see standin.h). This part: JNI look-ups, the nine palettes, the rendering of
 * a kelvin grid into ARGB pixels and the measurements computed from the grid.
 */
#include "standin.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

JavaVM *g_vm;
Ids J;
static pthread_mutex_t ids_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

int check_exc(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

static jclass cls(JNIEnv *env, const char *name) {
    jclass c = (*env)->FindClass(env, name), g;
    if (!c) {
        check_exc(env);
        return NULL;
    }
    g = (*env)->NewGlobalRef(env, c);
    (*env)->DeleteLocalRef(env, c);
    return g;
}

static jmethodID mid(JNIEnv *env, jclass c, const char *n, const char *s) {
    jmethodID m = c ? (*env)->GetMethodID(env, c, n, s) : NULL;
    check_exc(env);
    return m;
}

static jfieldID fid(JNIEnv *env, jclass c, const char *n, const char *s) {
    jfieldID f = c ? (*env)->GetFieldID(env, c, n, s) : NULL;
    check_exc(env);
    return f;
}

/* Classes are found here, on a Java thread: threads the stand-in attaches itself cannot see the
   app's class loader through FindClass. */
void init_ids(JNIEnv *env) {
    const char *str = "Ljava/lang/String;";
    const char *meas = "Lcom/zentetor/flirone/sdk/measurements/Measurement;";
    jclass b, m, a, ctx, fmt;
    jfieldID jf;
    if (__atomic_load_n(&J.ready, __ATOMIC_ACQUIRE)) return;
    pthread_mutex_lock(&ids_lock);
    if (!J.ready) {
        J.conn_cls = cls(env, "com/zentetor/flirone/sdk/DeviceConnection");
        J.c_ready = mid(env, J.conn_cls, "jNativeReady", "()V");
        J.c_create_frame = mid(env, J.conn_cls, "jCreateFrame", "()V");
        J.c_frame_bitmap = mid(env, J.conn_cls, "jGetFrameBitmap", "(III)Landroid/graphics/Bitmap;");
        J.c_create_bitmap = mid(env, J.conn_cls, "jCreateBitmap", "(II)Landroid/graphics/Bitmap;");
        J.c_preview_array = mid(env, J.conn_cls, "jGetPreviewArray", "(I)[Landroid/graphics/Bitmap;");
        J.c_get_meas = mid(env, J.conn_cls, "jGetMeasurement", "(II)Lcom/zentetor/flirone/sdk/measurements/Measurement;");
        J.c_did_frame = mid(env, J.conn_cls, "jDidReceiveFrame", "()V");
        J.c_tuning = mid(env, J.conn_cls, "jTuningStateDidChange", "(I)V");
        J.c_captured = mid(env, J.conn_cls, "jDidFinishCapturingPhoto", "(I)V");
        J.c_ffc = mid(env, J.conn_cls, "jForceFFCCallback", "(Z)V");
        J.c_pano_progress = mid(env, J.conn_cls, "jPanoramaProgressUpdated", "(F)V");
        J.c_pano_status = mid(env, J.conn_cls, "jPanoramaStatusUpdated", "(I)V");
        J.c_pano_done = mid(env, J.conn_cls, "jPanoramaCompleted", "(Landroid/graphics/Bitmap;)V");
        J.c_is_connected = mid(env, J.conn_cls, "isConnected", "()Z");

        J.image_cls = cls(env, "com/zentetor/flirone/sdk/FlirImage");
        J.img_create_bitmap = (*env)->GetStaticMethodID(env, J.image_cls, "jCreateBitmap", "(III)Landroid/graphics/Bitmap;");
        check_exc(env);

        b = (*env)->FindClass(env, "android/graphics/Bitmap");
        J.b_w = mid(env, b, "getWidth", "()I");
        J.b_h = mid(env, b, "getHeight", "()I");
        J.b_set_pixels = mid(env, b, "setPixels", "([IIIIIII)V");
        J.b_compress = mid(env, b, "compress", "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z");
        fmt = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
        jf = (*env)->GetStaticFieldID(env, fmt, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;");
        J.jpeg = (*env)->NewGlobalRef(env, (*env)->GetStaticObjectField(env, fmt, jf));

        J.info_cls = cls(env, "com/zentetor/flirone/sdk/device/DeviceInfo");
        J.info_init = mid(env, J.info_cls, "<init>", "()V");
        J.info_serial = fid(env, J.info_cls, "SERIAL", str);
        J.info_version = fid(env, J.info_cls, "VERSION", str);
        J.info_esw = fid(env, J.info_cls, "VERSION_OPERATION_ESW", str);
        J.info_lepton = fid(env, J.info_cls, "SERIAL_LEPTON", str);
        J.align_cls = cls(env, "com/zentetor/flirone/sdk/device/Device$AlignmentParameters");
        J.align_init = mid(env, J.align_cls, "<init>", "(DDDDD)V");

        J.fos_cls = cls(env, "java/io/FileOutputStream");
        J.fos_init = mid(env, J.fos_cls, "<init>", "(Ljava/lang/String;)V");
        J.fos_close = mid(env, J.fos_cls, "close", "()V");
        J.exif_cls = cls(env, "android/media/ExifInterface");
        J.exif_init = mid(env, J.exif_cls, "<init>", "(Ljava/lang/String;)V");
        J.exif_set = mid(env, J.exif_cls, "setAttribute", "(Ljava/lang/String;Ljava/lang/String;)V");
        J.exif_save = mid(env, J.exif_cls, "saveAttributes", "()V");
        J.intent_cls = cls(env, "android/content/Intent");
        J.intent_init = mid(env, J.intent_cls, "<init>", "(Ljava/lang/String;)V");
        J.intent_put = mid(env, J.intent_cls, "putExtra", "(Ljava/lang/String;Z)Landroid/content/Intent;");
        ctx = (*env)->FindClass(env, "android/content/Context");
        J.ctx_send = mid(env, ctx, "sendBroadcast", "(Landroid/content/Intent;)V");
        J.dev_cls = cls(env, "com/zentetor/flirone/sdk/FlirOneDeviceImpl");
        J.dev_ctx = fid(env, J.dev_cls, "mContext", "Landroid/content/Context;");

        m = (*env)->FindClass(env, "com/zentetor/flirone/sdk/measurements/Measurement");
        J.m_id = fid(env, m, "mIdent", "I");
        J.m_enabled = fid(env, m, "mIsEnabled", "Z");
        J.m_x = fid(env, m, "mXPos", "I");
        J.m_y = fid(env, m, "mYPos", "I");
        J.m_temp = fid(env, m, "mTemperature", "D");
        a = (*env)->FindClass(env, "com/zentetor/flirone/sdk/measurements/AreaMeasurement");
        J.a_w = fid(env, a, "mWidth", "I");
        J.a_h = fid(env, a, "mHeight", "I");
        J.a_maxx = fid(env, a, "mMaxX", "I");
        J.a_maxy = fid(env, a, "mMaxY", "I");
        J.a_hot = fid(env, a, "mHotSpot", meas);
        J.a_cold = fid(env, a, "mColdSpot", meas);
        check_exc(env);
        __atomic_store_n(&J.ready, 1, __ATOMIC_RELEASE);
    }
    pthread_mutex_unlock(&ids_lock);
}

JNIEnv *attach_thread(void) {
    JNIEnv *env = NULL;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    return env;
}

void detach_thread(void) {
    (*g_vm)->DetachCurrentThread(g_vm);
}

double now_mono(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* ---- palettes: stops {index, r, g, b}, in PaletteManager's order ---- */

const char *const PALETTE_NAMES[NPALETTES] = {
    "iron.pal", "whitehot.pal", "blackhot.pal", "rainbow.pal", "rainHC.pal",
    "arctic.pal", "lava.pal", "Coldest.pal", "Hottest.pal"
};

static const unsigned char STOPS[NPALETTES][9][4] = {
    {{0, 0, 0, 0}, {40, 30, 0, 110}, {100, 160, 0, 150}, {160, 230, 90, 20}, {210, 255, 190, 30}, {255, 255, 255, 255}},
    {{0, 0, 0, 0}, {255, 255, 255, 255}},
    {{0, 255, 255, 255}, {255, 0, 0, 0}},
    {{0, 0, 0, 130}, {51, 0, 60, 255}, {102, 0, 220, 220}, {153, 40, 220, 40}, {204, 255, 230, 0}, {255, 255, 20, 0}},
    {{0, 0, 0, 0}, {36, 0, 0, 255}, {72, 0, 255, 255}, {108, 0, 255, 0}, {144, 255, 255, 0}, {180, 255, 0, 0}, {216, 255, 0, 255}, {255, 255, 255, 255}},
    {{0, 0, 0, 40}, {64, 0, 40, 150}, {128, 40, 150, 230}, {170, 220, 240, 255}, {210, 255, 200, 80}, {255, 255, 240, 160}},
    {{0, 0, 0, 0}, {70, 110, 0, 0}, {140, 230, 40, 0}, {200, 255, 150, 0}, {255, 255, 255, 200}},
    {{0, 0, 0, 255}, {50, 60, 60, 255}, {51, 51, 51, 51}, {255, 255, 255, 255}},
    {{0, 0, 0, 0}, {204, 204, 204, 204}, {205, 255, 0, 0}, {255, 255, 255, 0}},
};

static uint32_t luts[NPALETTES][256];
static pthread_once_t luts_once = PTHREAD_ONCE_INIT;

static void build_luts(void) {
    int p, i, s;
    for (p = 0; p < NPALETTES; p++) {
        for (i = 0, s = 0; i < 256; i++) {
            const unsigned char *a, *b;
            double f;
            while (STOPS[p][s + 1][0] < i) s++;
            a = STOPS[p][s];
            b = STOPS[p][s + 1];
            f = b[0] > a[0] ? (double) (i - a[0]) / (b[0] - a[0]) : 1.0;
            luts[p][i] = 0xff000000u
                | (uint32_t) (a[1] + f * (b[1] - a[1]) + 0.5) << 16
                | (uint32_t) (a[2] + f * (b[2] - a[2]) + 0.5) << 8
                | (uint32_t) (a[3] + f * (b[3] - a[3]) + 0.5);
        }
    }
}

/* The palette for a file name; an unknown name renders as iron. */
const uint32_t *pal_lut(const char *name) {
    int p;
    pthread_once(&luts_once, build_luts);
    for (p = 0; p < NPALETTES; p++)
        if (name && strcmp(name, PALETTE_NAMES[p]) == 0) return luts[p];
    return luts[0];
}

/* ---- rendering ---- */

void grid_minmax(const Img *im, double *mn, double *mx) {
    int i, n = im->gw * im->gh;
    *mn = *mx = 0;
    if (!im->t || n <= 0) return;
    *mn = *mx = im->t[0];
    for (i = 1; i < n; i++) {
        if (im->t[i] < *mn) *mn = im->t[i];
        if (im->t[i] > *mx) *mx = im->t[i];
    }
}

void img_span(const Img *im, double *lo, double *hi) {
    if (im->autospan) grid_minmax(im, lo, hi);
    else {
        *lo = im->lo;
        *hi = im->hi;
    }
}

/* Luma of the visual image at output pixel (ox, oy), moved by the alignment. */
static int vis_at(const Img *im, const Align *al, double cs, double sn, int ox, int oy, int ow, int oh) {
    double u = (ox + 0.5) / ow - 0.5, v = (oy + 0.5) / oh - 0.5, su, sv;
    int x, y;
    if (al) {
        su = (cs * u - sn * v) / al->scale;
        sv = (sn * u + cs * v) / al->scale;
        u = su;
        v = sv;
    }
    x = (int) ((u + 0.5) * im->vw + (al ? al->tx : 0));
    y = (int) ((v + 0.5) * im->vh + (al ? al->ty : 0));
    x = x < 0 ? 0 : x >= im->vw ? im->vw - 1 : x;
    y = y < 0 ? 0 : y >= im->vh ? im->vh - 1 : y;
    return im->y[y * im->vw + x];
}

static double t_at(const Img *im, int x, int y) {
    x = x < 0 ? 0 : x >= im->gw ? im->gw - 1 : x;
    y = y < 0 ? 0 : y >= im->gh ? im->gh - 1 : y;
    return im->t[y * im->gw + x];
}

static uint32_t add_grey(uint32_t c, int e) {
    int r = ((c >> 16) & 255) + e, g = ((c >> 8) & 255) + e, b = (c & 255) + e;
    r = r < 0 ? 0 : r > 255 ? 255 : r;
    g = g < 0 ? 0 : g > 255 ? 255 : g;
    b = b < 0 ? 0 : b > 255 ? 255 : b;
    return 0xff000000u | (uint32_t) r << 16 | (uint32_t) g << 8 | (uint32_t) b;
}

/* Fusion 0: the palette over the span. 3 (MSX): the palette with the edges of the visual image
   added, or of the thermal grid while no visual image is there. 4: the visual image in grey, or
   the grid in grey while there is none. */
void render(const Img *im, const Align *al, const uint32_t *lut, uint32_t *out, int ow, int oh) {
    double lo, hi, k, cs = 1, sn = 0;
    int ox, oy, vis = im->y && im->vw > 0 && im->vh > 0;
    if (!im->t || ow <= 0 || oh <= 0) return;
    img_span(im, &lo, &hi);
    k = hi > lo ? 255.0 / (hi - lo) : 255.0;
    if (al) {
        cs = cos(al->rot * M_PI / 180);
        sn = sin(al->rot * M_PI / 180);
    }
    for (oy = 0; oy < oh; oy++) {
        int gy = oy * im->gh / oh;
        for (ox = 0; ox < ow; ox++) {
            int gx = ox * im->gw / ow, e;
            double v = (t_at(im, gx, gy) - lo) * k;
            int idx = v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5);
            if (im->reversed) idx = 255 - idx;
            if (im->fusion == 4) {
                int g = vis ? vis_at(im, al, cs, sn, ox, oy, ow, oh) : idx;
                out[oy * ow + ox] = 0xff000000u | (uint32_t) g << 16 | (uint32_t) g << 8 | (uint32_t) g;
            } else if (im->fusion == 3) {
                if (vis)
                    e = 4 * vis_at(im, al, cs, sn, ox, oy, ow, oh) - vis_at(im, al, cs, sn, ox - 1, oy, ow, oh)
                        - vis_at(im, al, cs, sn, ox + 1, oy, ow, oh) - vis_at(im, al, cs, sn, ox, oy - 1, ow, oh)
                        - vis_at(im, al, cs, sn, ox, oy + 1, ow, oh);
                else
                    e = (int) (k * (4 * t_at(im, gx, gy) - t_at(im, gx - 1, gy) - t_at(im, gx + 1, gy)
                        - t_at(im, gx, gy - 1) - t_at(im, gx, gy + 1)) * 4);
                out[oy * ow + ox] = add_grey(lut[idx], e / 2);
            } else {
                out[oy * ow + ox] = lut[idx];
            }
        }
    }
}

/* The visual image as the thermal grid sees it, moved by the alignment. */
void align_visual(const Img *im, const Align *al, uint8_t *out, int ow, int oh) {
    double cs = cos(al->rot * M_PI / 180), sn = sin(al->rot * M_PI / 180);
    int ox, oy;
    for (oy = 0; oy < oh; oy++)
        for (ox = 0; ox < ow; ox++) out[oy * ow + ox] = (uint8_t) vis_at(im, al, cs, sn, ox, oy, ow, oh);
}

/* Fills the one-pixel-wide bitmap from top (span max) to bottom (span min) with the palette. */
void span_bitmap(JNIEnv *env, jobject bmp, const Img *im, pthread_mutex_t *lock) {
    const uint32_t *lut;
    uint32_t *px;
    int w, h, r, rev;
    init_ids(env);
    if (!bitmap_size(env, bmp, &w, &h) || !(px = malloc(4 * (size_t) h))) return;
    pthread_mutex_lock(lock);
    lut = pal_lut(im->palette);
    rev = im->reversed;
    pthread_mutex_unlock(lock);
    for (r = 0; r < h; r++) {
        int idx = h > 1 ? (int) (255.0 * (h - 1 - r) / (h - 1) + 0.5) : 255;
        px[r] = lut[rev ? 255 - idx : idx];
    }
    bitmap_set(env, bmp, px, 1, h);
    free(px);
}

int img_copy(Img *dst, const Img *src) {
    *dst = *src;
    dst->t = NULL;
    dst->y = NULL;
    if (src->t) {
        if (!(dst->t = malloc(sizeof(float) * src->gw * src->gh))) return 0;
        memcpy(dst->t, src->t, sizeof(float) * src->gw * src->gh);
    }
    if (src->y && src->vw > 0) {
        if (!(dst->y = malloc((size_t) src->vw * src->vh))) return 0;
        memcpy(dst->y, src->y, (size_t) src->vw * src->vh);
    }
    return 1;
}

void img_free(Img *im) {
    free(im->t);
    free(im->y);
    im->t = NULL;
    im->y = NULL;
}

/* ---- measurements ---- */

void meas_table_init(Meas *m, int gw, int gh) {
    int i;
    for (i = 0; i < NMEAS; i++) {
        Meas d = {M_SPOT, i + 1, 0, gw / 2, gh / 2, 0, 0};
        if (i >= 3 && i < 5) {
            Meas r = {M_RECT, i - 2, 0, gw / 2 - 32, gh / 2 - 32, 64, 64};
            d = r;
        } else if (i >= 5) {
            Meas c = {M_CIRCLE, i - 4, 0, gw / 2, gh / 2, 60, 60};
            d = c;
        }
        m[i] = d;
    }
}

int meas_index(int type, int id) {
    if (type == M_SPOT && id >= 1 && id <= 3) return id - 1;
    if (type == M_RECT && id >= 1 && id <= 2) return 2 + id;
    if (type == M_CIRCLE && id >= 1 && id <= 2) return 4 + id;
    return -1;
}

/* Spot: the grid value at (x, y). Rect: the mean over x..x+w-1, y..y+h-1. Circle: the mean
   within w/2 of the centre (x, y). Areas also give their hottest and coldest pixel. */
void meas_compute(const Img *im, const Meas *m, MeasOut *o) {
    int x0, y0, x1, y1, x, y, r = m->w / 2, n = 0;
    double sum = 0;
    memset(o, 0, sizeof(*o));
    if (!im->t || im->gw <= 0) return;
    if (m->type == M_SPOT) {
        o->hx = o->cx = m->x < 0 ? 0 : m->x >= im->gw ? im->gw - 1 : m->x;
        o->hy = o->cy = m->y < 0 ? 0 : m->y >= im->gh ? im->gh - 1 : m->y;
        o->temp = o->hot = o->cold = t_at(im, o->hx, o->hy);
        return;
    }
    if (m->type == M_RECT) {
        x0 = m->x;
        y0 = m->y;
        x1 = m->x + (m->w > 0 ? m->w : 1) - 1;
        y1 = m->y + (m->h > 0 ? m->h : 1) - 1;
    } else {
        x0 = m->x - r;
        y0 = m->y - r;
        x1 = m->x + r;
        y1 = m->y + r;
    }
    x0 = x0 < 0 ? 0 : x0;
    y0 = y0 < 0 ? 0 : y0;
    x1 = x1 >= im->gw ? im->gw - 1 : x1;
    y1 = y1 >= im->gh ? im->gh - 1 : y1;
    for (y = y0; y <= y1; y++) {
        for (x = x0; x <= x1; x++) {
            double v;
            if (m->type == M_CIRCLE && (x - m->x) * (x - m->x) + (y - m->y) * (y - m->y) > r * r) continue;
            v = im->t[y * im->gw + x];
            if (n == 0 || v > o->hot) {
                o->hot = v;
                o->hx = x;
                o->hy = y;
            }
            if (n == 0 || v < o->cold) {
                o->cold = v;
                o->cx = x;
                o->cy = y;
            }
            sum += v;
            n++;
        }
    }
    if (n == 0) {
        Meas s = *m;
        s.type = M_SPOT;
        meas_compute(im, &s, o);
        return;
    }
    o->temp = sum / n;
}

void meas_read(JNIEnv *env, jobject obj, Meas *m) {
    m->enabled = (*env)->GetBooleanField(env, obj, J.m_enabled);
    m->x = (*env)->GetIntField(env, obj, J.m_x);
    m->y = (*env)->GetIntField(env, obj, J.m_y);
    if (m->type != M_SPOT) {
        m->w = (*env)->GetIntField(env, obj, J.a_w);
        m->h = (*env)->GetIntField(env, obj, J.a_h);
    }
}

static void spot_write(JNIEnv *env, jobject area, jfieldID f, int x, int y, double t) {
    jobject s = (*env)->GetObjectField(env, area, f);
    if (!s) return;
    (*env)->SetIntField(env, s, J.m_x, x);
    (*env)->SetIntField(env, s, J.m_y, y);
    (*env)->SetDoubleField(env, s, J.m_temp, t);
    (*env)->DeleteLocalRef(env, s);
}

/* Writes the values, and with geometry also what the table holds (for a fresh object). */
void meas_write(JNIEnv *env, jobject obj, const Meas *m, const MeasOut *o, int gw, int gh, int geometry) {
    if (geometry) {
        (*env)->SetBooleanField(env, obj, J.m_enabled, m->enabled ? JNI_TRUE : JNI_FALSE);
        (*env)->SetIntField(env, obj, J.m_x, m->x);
        (*env)->SetIntField(env, obj, J.m_y, m->y);
        if (m->type != M_SPOT) {
            (*env)->SetIntField(env, obj, J.a_w, m->w);
            (*env)->SetIntField(env, obj, J.a_h, m->h);
            (*env)->SetIntField(env, obj, J.a_maxx, gw);
            (*env)->SetIntField(env, obj, J.a_maxy, gh);
        }
    }
    (*env)->SetDoubleField(env, obj, J.m_temp, o->temp);
    if (m->type != M_SPOT) {
        spot_write(env, obj, J.a_hot, o->hx, o->hy, o->hot);
        spot_write(env, obj, J.a_cold, o->cx, o->cy, o->cold);
    }
}

/* load*: fills a fresh object from the table of im. */
void meas_load(JNIEnv *env, jobject obj, int type, Img *im, pthread_mutex_t *lock) {
    int idx, gw, gh;
    Meas m;
    MeasOut o;
    init_ids(env);
    idx = meas_index(type, (*env)->GetIntField(env, obj, J.m_id));
    if (idx < 0) return;
    pthread_mutex_lock(lock);
    m = im->meas[idx];
    meas_compute(im, &m, &o);
    gw = im->gw;
    gh = im->gh;
    pthread_mutex_unlock(lock);
    meas_write(env, obj, &m, &o, gw, gh, 1);
}

/* refresh*: takes the geometry the app set into the table, then writes the values. */
void meas_refresh(JNIEnv *env, jobject obj, int type, Img *im, pthread_mutex_t *lock) {
    Meas m = {type, 0, 0, 0, 0, 0, 0};
    MeasOut o;
    int idx;
    init_ids(env);
    m.id = (*env)->GetIntField(env, obj, J.m_id);
    if ((idx = meas_index(type, m.id)) < 0) return;
    meas_read(env, obj, &m);
    pthread_mutex_lock(lock);
    im->meas[idx] = m;
    meas_compute(im, &m, &o);
    pthread_mutex_unlock(lock);
    meas_write(env, obj, &m, &o, 0, 0, 0);
}

/* ---- bitmaps, through android.graphics.Bitmap (no libjnigraphics here) ---- */

void bitmap_set(JNIEnv *env, jobject bmp, const uint32_t *px, int w, int h) {
    jintArray a = (*env)->NewIntArray(env, w * h);
    if (!a) {
        check_exc(env);
        return;
    }
    (*env)->SetIntArrayRegion(env, a, 0, w * h, (const jint *) px);
    (*env)->CallVoidMethod(env, bmp, J.b_set_pixels, a, 0, w, 0, 0, w, h);
    check_exc(env);
    (*env)->DeleteLocalRef(env, a);
}

int bitmap_size(JNIEnv *env, jobject bmp, int *w, int *h) {
    if (!bmp) return 0;
    *w = (*env)->CallIntMethod(env, bmp, J.b_w);
    *h = (*env)->CallIntMethod(env, bmp, J.b_h);
    return !check_exc(env) && *w > 0 && *h > 0;
}

jobject new_bitmap(JNIEnv *env, int w, int h) {
    jobject b = (*env)->CallStaticObjectMethod(env, J.image_cls, J.img_create_bitmap, w, h, 8888);
    return check_exc(env) ? NULL : b;
}
