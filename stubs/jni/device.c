/*
 * Stand-in for the absent native library "systemimage" and the absent FLIR One USB thermal
 * camera it drives (see standin.h). This part is the camera: the natives of FlirOne,
 * DeviceConnection, FlirOneDeviceImpl (with its PanoramaBuilderImpl) and UsbCommunicator. One
 * simulated camera is attached: a scene of 240 x 320 kelvin (an ambient level with a slight
 * gradient and a cooler window, and a warm object that moves), seen through the emissivity,
 * focus, correction factor and calibration drift the app set, streamed to the app's Java from a
 * thread of its own.
 */
#include "standin.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(type, cls, name) JNIEXPORT type JNICALL Java_com_zentetor_flirone_sdk_##cls##_##name

#define VIS_W 480               /* visual frame, portrait (the phone sends 640 x 480) */
#define VIS_H 640
#define PREVIEW_W 120           /* palette preview thumbnails */
#define PREVIEW_H 160
#define AMBIENT 295.15          /* K, also what the surfaces reflect */
#define OBJECT_DIST 1.0         /* m, where the warm object stands */
#define DRIFT_RATE 0.02         /* K of offset per second since the last flat-field correction */
#define DRIFT_SUGGEST 1.0
#define DRIFT_REQUIRE 2.0
#define FFC_SECONDS 0.5
#define FRAME_US 110000
#define SERIAL "FLIRONE-SIM-0001"
#define SERIAL_LEPTON "100001"
#define FIRMWARE "1.0.0"

enum { TUNING_UNKNOWN, TUNING_IN_PROGRESS, TUNING_REQUIRED, TUNING_SUGGESTED, TUNED_CLOSED, TUNED_OPENED };
enum { PANO_NO_ERROR, PANO_NEED_MORE, PANO_WRITE_FAILED };

static pthread_mutex_t L = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static jobject conn;                    /* the DeviceConnection, global ref */
static pthread_t cam;
static int session, running, quit, cancelled, frames_on, resumed, preview_on;
static int tuning = TUNING_UNKNOWN, ffc_request, ffc_callback, auto_shutter, torch;
static double ffc_end, last_ffc, t0, trans = 1.0, focus = OBJECT_DIST;
static const Align factory = {0, 0, 0, 1};
static Align align = {0, 0, 0, 1};
static char files_dir[1024];
static Img live;
static float **pano;
static int pano_n, pano_dir;
static char pano_path[1024];
static jobject previews[NPALETTES];     /* the palette thumbnails, global refs of the camera thread */

static void live_init(void) {
    if (live.t) return;
    live.gw = GRID_W;
    live.gh = GRID_H;
    live.t = calloc(GRID_W * GRID_H, sizeof(float));
    strcpy(live.palette, "iron.pal");
    live.autospan = 1;
    live.emissivity = 1.0;
    meas_table_init(live.meas, GRID_W, GRID_H);
}

static double drift_at(double now) {
    return tuning == TUNING_UNKNOWN ? 0 : DRIFT_RATE * (now - last_ffc);
}

/* The apparent temperatures the sensor sees, then the object temperatures it reports: the
   window's transmission (the correction factor) and what a surface of this emissivity reflects
   are taken out. */
static void scene(float *t, double s, double drift, double eps, double tf, double fd) {
    double cx = GRID_W * (0.5 + 0.3 * sin(s * 0.7)), cy = GRID_H * (0.5 + 0.25 * sin(s * 0.43));
    double sig = 16.0 + 4.0 * fabs(1.0 / fd - 1.0 / OBJECT_DIST);   /* out of focus: wider */
    double amp = 38.0 * (16.0 / sig) * (16.0 / sig), r4 = pow(AMBIENT, 4);
    int x, y;
    for (y = 0; y < GRID_H; y++) {
        for (x = 0; x < GRID_W; x++) {
            double dx = x - cx, dy = y - cy;
            double app = AMBIENT - 1.5 + 3.0 * y / (GRID_H - 1) + drift
                - (x >= 20 && x < 100 && y >= 30 && y < 130 ? 5.0 : 0)      /* a cooler window */
                + amp * exp(-(dx * dx + dy * dy) / (2 * sig * sig));
            double w = pow(app, 4) / tf;
            double obj = eps > 0.01 ? (w - (1 - eps) * r4) / eps : w;
            t[y * GRID_W + x] = (float) pow(obj > 0 ? obj : 0, 0.25);
        }
    }
}

/* Computes the next grid into *work and swaps it in as the live one. */
static void next_grid(float **work) {
    double s, drift, eps, tf, fd;
    float *old;
    pthread_mutex_lock(&L);
    s = now_mono() - t0;
    drift = drift_at(now_mono());
    eps = live.emissivity;
    tf = trans;
    fd = focus;
    pthread_mutex_unlock(&L);
    scene(*work, s, drift, eps, tf, fd);
    pthread_mutex_lock(&L);
    old = live.t;
    live.t = *work;
    *work = old;
    pthread_mutex_unlock(&L);
}

static void send_frame(JNIEnv *env, uint32_t *px, uint32_t *pv, uint8_t *yv) {
    Img v;
    Align al;
    int i, pv_on, ok;
    jobject bmp, arr, b;
    pthread_mutex_lock(&L);
    v = live;           /* only this thread replaces live.t, so reading it unlocked is safe */
    if (live.y) memcpy(yv, live.y, VIS_W * VIS_H);
    v.y = live.y ? yv : NULL;
    al = align;
    pv_on = preview_on;
    pthread_mutex_unlock(&L);
    render(&v, &al, pal_lut(v.palette), px, GRID_W, GRID_H);

    if ((*env)->PushLocalFrame(env, 32) < 0) return;
    (*env)->CallVoidMethod(env, conn, J.c_create_frame);
    bmp = (*env)->CallObjectMethod(env, conn, J.c_frame_bitmap, 0, GRID_W, GRID_H);
    if (!check_exc(env) && bmp) bitmap_set(env, bmp, px, GRID_W, GRID_H);
    if (pv_on) {
        Img thermal = v;
        thermal.fusion = 0;
        for (i = 0, ok = 1; i < NPALETTES; i++) {
            if (!previews[i]) {
                b = (*env)->CallObjectMethod(env, conn, J.c_create_bitmap, PREVIEW_W, PREVIEW_H);
                if (!check_exc(env) && b) previews[i] = (*env)->NewGlobalRef(env, b);
            }
            ok = ok && previews[i];
        }
        arr = ok ? (*env)->CallObjectMethod(env, conn, J.c_preview_array, NPALETTES) : NULL;
        if (!check_exc(env) && arr) {
            /* The array already belongs to the app's current frame: its slots get the thumbnails
               before any rendering, so the app never sees an empty slot. */
            for (i = 0; i < NPALETTES; i++) (*env)->SetObjectArrayElement(env, arr, i, previews[i]);
            for (i = 0; i < NPALETTES; i++) {
                render(&thermal, NULL, pal_lut(PALETTE_NAMES[i]), pv, PREVIEW_W, PREVIEW_H);
                bitmap_set(env, previews[i], pv, PREVIEW_W, PREVIEW_H);
            }
        }
    }
    for (i = 0; i < NMEAS; i++) {
        Meas m = v.meas[i];
        MeasOut o;
        jobject obj;
        if (!m.enabled) continue;
        obj = (*env)->CallObjectMethod(env, conn, J.c_get_meas, m.type, m.id);
        if (check_exc(env) || !obj) continue;
        meas_read(env, obj, &m);
        pthread_mutex_lock(&L);
        live.meas[i] = m;
        pthread_mutex_unlock(&L);
        meas_compute(&v, &m, &o);
        meas_write(env, obj, &m, &o, 0, 0, 0);
        (*env)->DeleteLocalRef(env, obj);
    }
    (*env)->CallVoidMethod(env, conn, J.c_did_frame);
    check_exc(env);
    (*env)->PopLocalFrame(env, NULL);
}

static void wait_until(double deadline_mono) {
    struct timespec ts;
    double left = deadline_mono - now_mono();
    long ns;
    if (left <= 0) return;
    clock_gettime(CLOCK_REALTIME, &ts);
    ns = ts.tv_nsec + (long) (left * 1e9);
    ts.tv_sec += ns / 1000000000L;
    ts.tv_nsec = ns % 1000000000L;
    pthread_cond_timedwait(&wake, &L, &ts);
}

/* The camera: connects (start-up calibration, then jNativeReady), then runs the tuning state and
   streams frames while the preview is resumed. */
static void *camera(void *arg) {
    JNIEnv *env = attach_thread();
    float *work = malloc(sizeof(float) * GRID_W * GRID_H);
    uint32_t *px = malloc(4 * GRID_W * GRID_H), *pv = malloc(4 * PREVIEW_W * PREVIEW_H);
    uint8_t *yv = malloc(VIS_W * VIS_H);
    int i, ready, connected = 0;
    (void) arg;
    next_grid(&work);
    pthread_mutex_lock(&L);
    wait_until(now_mono() + 0.1);
    ready = !quit && !cancelled;
    if (ready) {
        tuning = TUNED_OPENED;
        last_ffc = now_mono();
    }
    pthread_mutex_unlock(&L);
    if (ready) {
        (*env)->CallVoidMethod(env, conn, J.c_ready);
        check_exc(env);
    }
    while (ready) {
        double start = now_mono(), drift;
        int c, state = -1, ffc_cb = 0, frame;
        c = (*env)->CallBooleanMethod(env, conn, J.c_is_connected);
        check_exc(env);
        pthread_mutex_lock(&L);
        if (quit) {
            pthread_mutex_unlock(&L);
            break;
        }
        drift = drift_at(start);
        if (c && !connected) {
            state = tuning;
        }
        if (c && ffc_end > 0) {
            if (start >= ffc_end) {
                ffc_end = 0;
                last_ffc = start;
                state = tuning = TUNED_OPENED;
                ffc_cb = ffc_callback;
                ffc_callback = 0;
            }
        } else if (c && (ffc_request || (auto_shutter && drift >= DRIFT_SUGGEST))) {
            ffc_request = 0;
            ffc_end = start + FFC_SECONDS;
            state = tuning = TUNING_IN_PROGRESS;
        } else if (c && drift >= DRIFT_REQUIRE && tuning != TUNING_REQUIRED) {
            state = tuning = TUNING_REQUIRED;
        } else if (c && drift >= DRIFT_SUGGEST && tuning == TUNED_OPENED) {
            state = tuning = TUNING_SUGGESTED;
        }
        connected = c;
        frame = c && frames_on && resumed && ffc_end == 0;   /* the shutter is closed in an FFC */
        pthread_mutex_unlock(&L);
        if (state >= 0) {
            (*env)->CallVoidMethod(env, conn, J.c_tuning, state);
            check_exc(env);
        }
        if (ffc_cb) {
            (*env)->CallVoidMethod(env, conn, J.c_ffc, JNI_TRUE);
            check_exc(env);
        }
        if (frame) {
            next_grid(&work);
            send_frame(env, px, pv, yv);
        }
        pthread_mutex_lock(&L);
        if (!quit) wait_until(start + FRAME_US / 1e6);
        pthread_mutex_unlock(&L);
    }
    free(work);
    free(px);
    free(pv);
    free(yv);
    for (i = 0; i < NPALETTES; i++) {
        if (previews[i]) (*env)->DeleteGlobalRef(env, previews[i]);
        previews[i] = NULL;
    }
    detach_thread();
    return NULL;
}

static void pano_clear(void) {
    int i;
    for (i = 0; i < pano_n; i++) free(pano[i]);
    free(pano);
    pano = NULL;
    pano_n = 0;
}

static void session_start(JNIEnv *env, jobject dc) {
    init_ids(env);
    pthread_mutex_lock(&L);
    if (!session) {
        session = 1;
        conn = (*env)->NewGlobalRef(env, dc);
        live_init();
    }
    pthread_mutex_unlock(&L);
}

static void session_connect(void) {
    int start;
    pthread_mutex_lock(&L);
    start = session && !running;
    if (start) {
        running = 1;
        quit = cancelled = 0;
        t0 = now_mono();
    }
    pthread_mutex_unlock(&L);
    if (start) pthread_create(&cam, NULL, camera, NULL);
}

static void session_end(JNIEnv *env) {
    int r;
    pthread_mutex_lock(&L);
    quit = 1;
    pthread_cond_broadcast(&wake);
    r = running;
    pthread_mutex_unlock(&L);
    if (r) pthread_join(cam, NULL);
    pthread_mutex_lock(&L);
    if (conn) (*env)->DeleteGlobalRef(env, conn);
    conn = NULL;
    session = running = quit = cancelled = frames_on = resumed = 0;
    tuning = TUNING_UNKNOWN;
    ffc_request = ffc_callback = 0;
    ffc_end = 0;
    pano_clear();
    pthread_mutex_unlock(&L);
}

/* ---- alignment and camera files ---- */

static int alignment_path(char *out, size_t n) {
    return files_dir[0] && (size_t) snprintf(out, n, "%s/alignment.txt", files_dir) < n;
}

static void alignment_load(void) {
    char path[1100];
    Align a = factory;
    FILE *f = alignment_path(path, sizeof path) ? fopen(path, "r") : NULL;
    if (f) {
        if (fscanf(f, "%lf %lf %lf %lf", &a.rot, &a.tx, &a.ty, &a.scale) != 4 || a.scale <= 0) a = factory;
        fclose(f);
    }
    pthread_mutex_lock(&L);
    align = a;
    pthread_mutex_unlock(&L);
}

static uint32_t crc32(const unsigned char *p, size_t n) {
    uint32_t c = 0xffffffffu;
    size_t i;
    int k;
    for (i = 0; i < n; i++)
        for (c ^= p[i], k = 0; k < 8; k++) c = c & 1 ? (c >> 1) ^ 0xedb88320u : c >> 1;
    return ~c;
}

static void put(FILE *f, uint32_t v, int bytes) {
    while (bytes--) {
        fputc(v & 255, f);
        v >>= 8;
    }
}

/* A zip of stored entries: the CameraFiles directory with the factory alignment in it. */
static int write_zip(const char *path) {
    char text[128];
    const char *names[2] = {"CameraFiles/", "CameraFiles/alignment.txt"};
    const char *data[2] = {"", text};
    uint32_t offs[2], crcs[2], lens[2], cd;
    int i;
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    snprintf(text, sizeof text, "%.6f %.6f %.6f %.6f\n", factory.rot, factory.tx, factory.ty, factory.scale);
    for (i = 0; i < 2; i++) {
        lens[i] = strlen(data[i]);
        crcs[i] = crc32((const unsigned char *) data[i], lens[i]);
        offs[i] = (uint32_t) ftell(f);
        put(f, 0x04034b50, 4); put(f, 20, 2); put(f, 0, 2); put(f, 0, 2);
        put(f, 0, 2); put(f, 0x21, 2);
        put(f, crcs[i], 4); put(f, lens[i], 4); put(f, lens[i], 4);
        put(f, strlen(names[i]), 2); put(f, 0, 2);
        fputs(names[i], f);
        fwrite(data[i], 1, lens[i], f);
    }
    cd = (uint32_t) ftell(f);
    for (i = 0; i < 2; i++) {
        put(f, 0x02014b50, 4); put(f, 20, 2); put(f, 20, 2); put(f, 0, 2); put(f, 0, 2);
        put(f, 0, 2); put(f, 0x21, 2);
        put(f, crcs[i], 4); put(f, lens[i], 4); put(f, lens[i], 4);
        put(f, strlen(names[i]), 2); put(f, 0, 2); put(f, 0, 2); put(f, 0, 2); put(f, 0, 2);
        put(f, i == 0 ? 0x10 : 0, 4); put(f, offs[i], 4);
        fputs(names[i], f);
    }
    put(f, 0x06054b50, 4); put(f, 0, 2); put(f, 0, 2); put(f, 2, 2); put(f, 2, 2);
    put(f, (uint32_t) ftell(f) - cd - 12, 4);
    put(f, cd, 4); put(f, 0, 2);
    return fclose(f) == 0;
}

/* ---- FlirOne ---- */

FN(void, FlirOne, startMonarch)(JNIEnv *env, jclass c, jobject dc) {
    session_start(env, dc);
}

FN(void, FlirOne, startAppcore)(JNIEnv *env, jclass c, jstring path, jstring version) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    int load = 0;
    pthread_mutex_lock(&L);
    if (p && !running) {
        snprintf(files_dir, sizeof files_dir, "%s", p);
        load = 1;
    }
    pthread_mutex_unlock(&L);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (load) alignment_load();
}

FN(void, FlirOne, copyCalibrationZip)(JNIEnv *env, jclass c, jstring zip) {
    const char *p = zip ? (*env)->GetStringUTFChars(env, zip, NULL) : NULL;
    if (!p) return;
    if (!write_zip(p)) fprintf(stderr, "systemimage: cannot write %s\n", p);
    (*env)->ReleaseStringUTFChars(env, zip, p);
}

FN(void, FlirOne, resume)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&L);
    resumed = 1;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&L);
}

/* The visual camera stops with the preview, so its last frame is dropped too. */
FN(void, FlirOne, pause)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&L);
    resumed = 0;
    free(live.y);
    live.y = NULL;
    live.vw = live.vh = 0;
    pthread_mutex_unlock(&L);
}

FN(void, FlirOne, cleanup)(JNIEnv *env, jclass c) {
    session_end(env);
}

/* ---- DeviceConnection ---- */

FN(void, DeviceConnection, startFrames)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&L);
    frames_on = 1;
    pthread_mutex_unlock(&L);
}

FN(void, DeviceConnection, stopFrames)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&L);
    frames_on = 0;
    pthread_mutex_unlock(&L);
}

FN(jstring, DeviceConnection, connectMonarch)(JNIEnv *env, jobject self, jstring appVersion, jstring deviceId) {
    init_ids(env);
    session_connect();
    return (*env)->NewStringUTF(env, SERIAL);
}

FN(void, DeviceConnection, cancelStartup)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&L);
    cancelled = 1;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&L);
}

FN(jboolean, DeviceConnection, readCalibrationData)(JNIEnv *env, jobject self, jdouble factor) {
    pthread_mutex_lock(&L);
    trans = factor > 0 ? factor : 1.0;
    pthread_mutex_unlock(&L);
    return JNI_TRUE;
}

/* ---- UsbCommunicator (simulated device: the same camera, reached through its delegate) ---- */

FN(void, UsbCommunicator, startSimulator)(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, "mDelegate", "Lcom/zentetor/flirone/sdk/UsbCommunicator$Delegate;");
    jobject dc = f ? (*env)->GetObjectField(env, self, f) : NULL;
    if (check_exc(env) || !dc) return;
    session_start(env, dc);
    pthread_mutex_lock(&L);
    frames_on = 1;
    pthread_mutex_unlock(&L);
    session_connect();
}

FN(void, UsbCommunicator, stopSimulator)(JNIEnv *env, jobject self) {
    session_end(env);
}

/* The simulated camera takes no configuration data. */
FN(void, UsbCommunicator, sendConfigDataToSimulatedDevice)(JNIEnv *env, jobject self, jbyteArray data) {
}

/* ---- FlirOneDeviceImpl ---- */

FN(void, FlirOneDeviceImpl, setFusionMode)(JNIEnv *env, jobject self, jint mode) {
    pthread_mutex_lock(&L);
    live.fusion = mode;
    pthread_mutex_unlock(&L);
}

FN(void, FlirOneDeviceImpl, nativeSetPreviewPalette)(JNIEnv *env, jobject self, jstring name) {
    const char *p = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    if (!p) return;
    pthread_mutex_lock(&L);
    snprintf(live.palette, sizeof live.palette, "%s", p);
    pthread_mutex_unlock(&L);
    (*env)->ReleaseStringUTFChars(env, name, p);
}

FN(void, FlirOneDeviceImpl, nativePalettePreviewEnabled)(JNIEnv *env, jobject self, jboolean on) {
    pthread_mutex_lock(&L);
    preview_on = on;
    pthread_mutex_unlock(&L);
}

/* 640 x 480 YUV 4:2:0 from the phone's back camera: the luma plane, turned to portrait. */
FN(void, FlirOneDeviceImpl, nativeReceivedVisualFrame)(JNIEnv *env, jobject self, jbyteArray frame, jboolean interleaved, jlong ts) {
    uint8_t *land, *port;
    int x, y;
    if (!frame || (*env)->GetArrayLength(env, frame) < VIS_W * VIS_H) return;
    land = malloc(VIS_W * VIS_H);
    port = malloc(VIS_W * VIS_H);
    if (!land || !port) {
        free(land);
        free(port);
        return;
    }
    (*env)->GetByteArrayRegion(env, frame, 0, VIS_W * VIS_H, (jbyte *) land);
    for (y = 0; y < VIS_H; y++)
        for (x = 0; x < VIS_W; x++) port[y * VIS_W + x] = land[(VIS_W - 1 - x) * VIS_H + y];
    free(land);
    pthread_mutex_lock(&L);
    free(live.y);
    live.y = port;
    live.vw = VIS_W;
    live.vh = VIS_H;
    pthread_mutex_unlock(&L);
}

FN(void, FlirOneDeviceImpl, setConfigParams)(JNIEnv *env, jobject self, jdouble emissivity, jboolean autoShutter) {
    pthread_mutex_lock(&L);
    live.emissivity = emissivity < 0 ? 0 : emissivity > 1 ? 1 : emissivity;
    auto_shutter = autoShutter;
    pthread_mutex_unlock(&L);
}

FN(void, FlirOneDeviceImpl, setFocus)(JNIEnv *env, jobject self, jfloat distance) {
    pthread_mutex_lock(&L);
    if (distance > 0) focus = distance;
    pthread_mutex_unlock(&L);
}

/* Turning auto-adjust off holds the span the frames had. The span the app sets is held only
   while auto-adjust is off: while it is on, each frame's own span is used. */
FN(void, FlirOneDeviceImpl, nativeSetAutoAdjust)(JNIEnv *env, jobject self, jboolean on) {
    pthread_mutex_lock(&L);
    if (!on && live.autospan) grid_minmax(&live, &live.lo, &live.hi);
    live.autospan = on;
    pthread_mutex_unlock(&L);
}

FN(void, FlirOneDeviceImpl, nativeSetPaletteTemperatureSpan)(JNIEnv *env, jobject self, jdouble lo, jdouble hi) {
    pthread_mutex_lock(&L);
    live.lo = lo;
    live.hi = hi;
    pthread_mutex_unlock(&L);
}

static double live_value(int which) {
    double a, b;
    pthread_mutex_lock(&L);
    if (which < 2) img_span(&live, &a, &b);
    else grid_minmax(&live, &a, &b);
    pthread_mutex_unlock(&L);
    return which & 1 ? b : a;
}

FN(jdouble, FlirOneDeviceImpl, nativeGetSpanMinTemperature)(JNIEnv *env, jobject self) { return live_value(0); }
FN(jdouble, FlirOneDeviceImpl, nativeGetSpanMaxTemperature)(JNIEnv *env, jobject self) { return live_value(1); }
FN(jdouble, FlirOneDeviceImpl, nativeGetMinTemperature)(JNIEnv *env, jobject self) { return live_value(2); }
FN(jdouble, FlirOneDeviceImpl, nativeGetMaxTemperature)(JNIEnv *env, jobject self) { return live_value(3); }

FN(void, FlirOneDeviceImpl, getSpanColor)(JNIEnv *env, jobject self, jobject bmp) {
    span_bitmap(env, bmp, &live, &L);
}

FN(void, FlirOneDeviceImpl, nativeForceFFC)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&L);
    ffc_request = ffc_callback = 1;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&L);
}

/* The torch is announced with the broadcast FlirOneDeviceImpl listens for. */
FN(void, FlirOneDeviceImpl, setTorchModeNative)(JNIEnv *env, jobject self, jboolean on) {
    int changed;
    jobject ctx, intent;
    jstring s;
    init_ids(env);
    pthread_mutex_lock(&L);
    changed = torch != (on != 0);
    torch = on != 0;
    pthread_mutex_unlock(&L);
    if (!changed || !(ctx = (*env)->GetObjectField(env, self, J.dev_ctx))) return;
    s = (*env)->NewStringUTF(env, "Flashlight_changed");
    intent = (*env)->NewObject(env, J.intent_cls, J.intent_init, s);
    (*env)->DeleteLocalRef(env, s);
    if (check_exc(env) || !intent) return;
    s = (*env)->NewStringUTF(env, "state");
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, intent, J.intent_put, s, on));
    if (!check_exc(env)) (*env)->CallVoidMethod(env, ctx, J.ctx_send, intent);
    check_exc(env);
}

FN(jboolean, FlirOneDeviceImpl, torchIsOn)(JNIEnv *env, jobject self) {
    int on;
    pthread_mutex_lock(&L);
    on = torch;
    pthread_mutex_unlock(&L);
    return on ? JNI_TRUE : JNI_FALSE;
}

FN(jobject, FlirOneDeviceImpl, getDeviceInfoNative)(JNIEnv *env, jobject self) {
    jobject info;
    init_ids(env);
    info = (*env)->NewObject(env, J.info_cls, J.info_init);
    if (check_exc(env) || !info) return NULL;
    (*env)->SetObjectField(env, info, J.info_serial, (*env)->NewStringUTF(env, SERIAL));
    (*env)->SetObjectField(env, info, J.info_version, (*env)->NewStringUTF(env, FIRMWARE));
    (*env)->SetObjectField(env, info, J.info_esw, (*env)->NewStringUTF(env, FIRMWARE));
    (*env)->SetObjectField(env, info, J.info_lepton, (*env)->NewStringUTF(env, SERIAL_LEPTON));
    return info;
}

/* Alignment changes take effect on the next frame; there is nothing to pause. */
FN(void, FlirOneDeviceImpl, pauseForAlignmentNative)(JNIEnv *env, jobject self) {
}

/* Aligning needs a visual frame to align with; the parameters stay as they are. */
FN(jboolean, FlirOneDeviceImpl, performAutoAlignment)(JNIEnv *env, jobject self) {
    int ok;
    pthread_mutex_lock(&L);
    ok = live.y != NULL;
    pthread_mutex_unlock(&L);
    return ok ? JNI_TRUE : JNI_FALSE;
}

FN(void, FlirOneDeviceImpl, cancelAutoAlignment)(JNIEnv *env, jobject self) {
    alignment_load();
}

FN(jboolean, FlirOneDeviceImpl, saveCurrentAlignment)(JNIEnv *env, jobject self) {
    char path[1100];
    Align a;
    FILE *f;
    int ok;
    pthread_mutex_lock(&L);
    a = align;
    ok = alignment_path(path, sizeof path);
    pthread_mutex_unlock(&L);
    if (!ok || !(f = fopen(path, "w"))) return JNI_FALSE;
    ok = fprintf(f, "%.6f %.6f %.6f %.6f\n", a.rot, a.tx, a.ty, a.scale) > 0;
    return fclose(f) == 0 && ok ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, FlirOneDeviceImpl, setAlignmentParameters)(JNIEnv *env, jobject self, jdouble rot, jdouble tx, jdouble ty, jdouble scale, jdouble dist) {
    if (scale <= 0) return JNI_FALSE;
    pthread_mutex_lock(&L);
    align.rot = rot;
    align.tx = tx;
    align.ty = ty;
    align.scale = scale;
    pthread_mutex_unlock(&L);
    return JNI_TRUE;
}

FN(jobject, FlirOneDeviceImpl, getAlignmentParametersNative)(JNIEnv *env, jobject self, jdouble dist) {
    Align a;
    init_ids(env);
    pthread_mutex_lock(&L);
    a = align;
    pthread_mutex_unlock(&L);
    return (*env)->NewObject(env, J.align_cls, J.align_init, a.rot, a.tx, a.ty, a.scale, dist);
}

FN(void, FlirOneDeviceImpl, loadSpotMeasurement)(JNIEnv *env, jobject self, jobject m) { meas_load(env, m, M_SPOT, &live, &L); }
FN(void, FlirOneDeviceImpl, loadRectMeasurement)(JNIEnv *env, jobject self, jobject m) { meas_load(env, m, M_RECT, &live, &L); }
FN(void, FlirOneDeviceImpl, loadCircleMeasurement)(JNIEnv *env, jobject self, jobject m) { meas_load(env, m, M_CIRCLE, &live, &L); }
FN(void, FlirOneDeviceImpl, refreshSpotMeasurement)(JNIEnv *env, jobject self, jobject m) { meas_refresh(env, m, M_SPOT, &live, &L); }
FN(void, FlirOneDeviceImpl, refreshRectMeasurement)(JNIEnv *env, jobject self, jobject m) { meas_refresh(env, m, M_RECT, &live, &L); }
FN(void, FlirOneDeviceImpl, refreshCircleMeasurement)(JNIEnv *env, jobject self, jobject m) { meas_refresh(env, m, M_CIRCLE, &live, &L); }

/* ---- photo: the live grid and settings at the moment of capture, written on a thread ---- */

typedef struct {
    jobject conn;
    char path[1024];
    int radiometric;
    Img im;
} CaptureJob;

static void *capture_main(void *arg) {
    CaptureJob *j = arg;
    JNIEnv *env = attach_thread();
    int ok = ir_write(env, j->path, &j->im, NULL, j->radiometric);
    (*env)->CallVoidMethod(env, j->conn, J.c_captured, ok ? 0 : 1);    /* CaptureStatus */
    check_exc(env);
    (*env)->DeleteGlobalRef(env, j->conn);
    img_free(&j->im);
    free(j);
    detach_thread();
    return NULL;
}

FN(void, FlirOneDeviceImpl, capturePhoto)(JNIEnv *env, jobject self, jstring path, jboolean radiometric, jdouble lat, jdouble lon) {
    CaptureJob *j = calloc(1, sizeof(CaptureJob));
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    pthread_t th;
    init_ids(env);
    if (p) {
        if (j) snprintf(j->path, sizeof j->path, "%s", p);
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    if (!j) return;
    j->radiometric = radiometric;
    pthread_mutex_lock(&L);
    j->conn = conn ? (*env)->NewGlobalRef(env, conn) : NULL;
    j->im = live;
    j->im.t = NULL;
    j->im.y = NULL;
    j->im.vw = j->im.vh = 0;
    if (live.t && (j->im.t = malloc(sizeof(float) * GRID_W * GRID_H)))
        memcpy(j->im.t, live.t, sizeof(float) * GRID_W * GRID_H);
    if (live.y && (j->im.y = malloc(VIS_W * VIS_H))) {
        align_visual(&live, &align, j->im.y, VIS_W, VIS_H);
        j->im.vw = VIS_W;
        j->im.vh = VIS_H;
    }
    j->im.time = time(NULL);
    j->im.unstable = tuning != TUNED_OPENED;
    j->im.lat = lat;
    j->im.lon = lon;
    pthread_mutex_unlock(&L);
    if (!j->conn || pthread_create(&th, NULL, capture_main, j) != 0) {
        if (j->conn) (*env)->DeleteGlobalRef(env, j->conn);
        img_free(&j->im);
        free(j);
        return;
    }
    pthread_detach(th);
}

/* ---- panorama: the accepted grids side by side, written as one IR file ---- */

typedef struct {
    jobject conn;
    float **grids;
    int n;
    char path[1024];
    Img base;
} PanoJob;

static void *pano_main(void *arg) {
    PanoJob *j = arg;
    JNIEnv *env = attach_thread();
    Img im = j->base;
    int i, y, status = PANO_NEED_MORE;
    uint32_t *px = NULL;
    jobject bmp = NULL;
    if (j->n >= 2 && (im.t = malloc(sizeof(float) * GRID_W * GRID_H * j->n))) {
        im.gw = GRID_W * j->n;
        im.gh = GRID_H;
        for (i = 0; i < j->n; i++) {
            for (y = 0; y < GRID_H; y++)
                memcpy(im.t + y * im.gw + i * GRID_W, j->grids[i] + y * GRID_W, sizeof(float) * GRID_W);
            (*env)->CallVoidMethod(env, j->conn, J.c_pano_progress, (jfloat) (i + 1) / j->n);
            check_exc(env);
        }
        status = PANO_WRITE_FAILED;
        if ((px = malloc(4 * 4 * (size_t) im.gw * im.gh)) && (bmp = new_bitmap(env, 2 * im.gw, 2 * im.gh))) {
            render(&im, NULL, pal_lut(im.palette), px, 2 * im.gw, 2 * im.gh);
            bitmap_set(env, bmp, px, 2 * im.gw, 2 * im.gh);
            if (ir_write(env, j->path, &im, bmp, 1)) status = PANO_NO_ERROR;
        }
        free(px);
    }
    (*env)->CallVoidMethod(env, j->conn, J.c_pano_status, status);
    check_exc(env);
    if (status == PANO_NO_ERROR) {
        (*env)->CallVoidMethod(env, j->conn, J.c_pano_done, bmp);
        check_exc(env);
    }
    free(im.t);
    for (i = 0; i < j->n; i++) free(j->grids[i]);
    free(j->grids);
    (*env)->DeleteGlobalRef(env, j->conn);
    free(j);
    detach_thread();
    return NULL;
}

FN(void, FlirOneDeviceImpl_00024PanoramaBuilderImpl, nativeStartPanorama)(JNIEnv *env, jobject self, jint direction, jstring path) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    pthread_mutex_lock(&L);
    pano_clear();
    pano_dir = direction;
    snprintf(pano_path, sizeof pano_path, "%s", p ? p : "");
    pthread_mutex_unlock(&L);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
}

FN(void, FlirOneDeviceImpl_00024PanoramaBuilderImpl, nativeAcceptPanorama)(JNIEnv *env, jobject self) {
    float **more, *g = malloc(sizeof(float) * GRID_W * GRID_H);
    pthread_mutex_lock(&L);
    if (g && live.t && (more = realloc(pano, sizeof(float *) * (pano_n + 1)))) {
        memcpy(g, live.t, sizeof(float) * GRID_W * GRID_H);
        pano = more;
        pano[pano_n++] = g;
        g = NULL;
    }
    pthread_mutex_unlock(&L);
    free(g);
}

FN(void, FlirOneDeviceImpl_00024PanoramaBuilderImpl, nativeCancelPanorama)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&L);
    pano_clear();
    pthread_mutex_unlock(&L);
}

FN(void, FlirOneDeviceImpl_00024PanoramaBuilderImpl, nativeStopPanorama)(JNIEnv *env, jobject self) {
    PanoJob *j = calloc(1, sizeof(PanoJob));
    pthread_t th;
    if (!j) return;
    init_ids(env);
    pthread_mutex_lock(&L);
    j->conn = conn ? (*env)->NewGlobalRef(env, conn) : NULL;
    j->grids = pano;
    j->n = pano_n;
    pano = NULL;
    pano_n = 0;
    snprintf(j->path, sizeof j->path, "%s", pano_path);
    j->base = live;
    j->base.t = NULL;
    j->base.y = NULL;
    j->base.vw = j->base.vh = 0;
    j->base.time = time(NULL);
    j->base.unstable = tuning != TUNED_OPENED;
    meas_table_init(j->base.meas, GRID_W * (j->n > 0 ? j->n : 1), GRID_H);
    pthread_mutex_unlock(&L);
    if (!j->conn || pthread_create(&th, NULL, pano_main, j) != 0) {
        if (j->conn) (*env)->DeleteGlobalRef(env, j->conn);
        while (j->n > 0) free(j->grids[--j->n]);
        free(j->grids);
        free(j);
        return;
    }
    pthread_detach(th);
}
