/*
 * JNI-Brücke zu spandsp (T.30 über G.711-Audio oder T.38) und libtiff (Fax-TIFF lesen) für
 * com.obbelia.frittenfax.fax.NativeFax.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <tiffio.h>
#define SPANDSP_EXPOSE_INTERNAL_STRUCTURES
#include <spandsp.h>

#define QUEUE_MAX 256

typedef struct {
    fax_state_t *fax;
    t38_terminal_state_t *t38;
    t30_state_t *t30;
    int done;
    int result;
    /* Ausgehende IFP-Pakete des T.38-Wegs, bis Java sie abholt. */
    uint8_t *queue[QUEUE_MAX];
    int queue_len[QUEUE_MAX];
    int head, tail;
} session_t;

static void phase_e(t30_state_t *t30, void *user, int code) {
    session_t *s = (session_t *) user;
    s->done = 1;
    s->result = code;
}

static int tx_packet(t38_core_state_t *core, void *user, const uint8_t *buf, int len, int count) {
    session_t *s = (session_t *) user;
    for (int i = 0; i < count; i++) {
        int next = (s->tail + 1) % QUEUE_MAX;
        if (next == s->head) return 0; /* voll: verwerfen */
        s->queue[s->tail] = malloc(len);
        memcpy(s->queue[s->tail], buf, len);
        s->queue_len[s->tail] = len;
        s->tail = next;
    }
    return 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    TIFFSetWarningHandler(NULL);
    TIFFSetErrorHandler(NULL);
    return JNI_VERSION_1_6;
}

/* Breite, vertikale Auflösung (dpi), Seitenzahl, horizontale Auflösung (dpi); null wenn unlesbar. */
JNIEXPORT jintArray JNICALL Java_com_obbelia_frittenfax_fax_NativeFax_tiffInfo(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    TIFF *tif = TIFFOpen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (tif == NULL) return NULL;
    uint32_t width = 0;
    float xres = 0, yres = 0;
    uint16_t unit = RESUNIT_INCH;
    TIFFGetField(tif, TIFFTAG_IMAGEWIDTH, &width);
    TIFFGetField(tif, TIFFTAG_XRESOLUTION, &xres);
    TIFFGetField(tif, TIFFTAG_YRESOLUTION, &yres);
    TIFFGetFieldDefaulted(tif, TIFFTAG_RESOLUTIONUNIT, &unit);
    if (unit == RESUNIT_CENTIMETER) {
        xres *= 2.54f;
        yres *= 2.54f;
    }
    int pages = TIFFNumberOfDirectories(tif);
    TIFFClose(tif);
    jint info[4] = { (jint) width, yres > 0 ? (jint) (yres + 0.5f) : 196, pages, xres > 0 ? (jint) (xres + 0.5f) : 204 };
    jintArray out = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, out, 0, 4, info);
    return out;
}

/* Seite [index] als 1 Bit je Pixel, MSB zuerst, 1 = schwarz; null wenn unlesbar. */
JNIEXPORT jbyteArray JNICALL Java_com_obbelia_frittenfax_fax_NativeFax_readBilevelPage(JNIEnv *env, jclass cls, jstring path, jint index) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    TIFF *tif = TIFFOpen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (tif == NULL) return NULL;
    jbyteArray out = NULL;
    uint32_t width = 0, height = 0;
    uint16_t bps = 1, photometric = PHOTOMETRIC_MINISWHITE;
    if (TIFFSetDirectory(tif, (uint16_t) index) &&
        TIFFGetField(tif, TIFFTAG_IMAGEWIDTH, &width) && TIFFGetField(tif, TIFFTAG_IMAGELENGTH, &height) &&
        TIFFGetFieldDefaulted(tif, TIFFTAG_BITSPERSAMPLE, &bps) && bps == 1) {
        TIFFGetFieldDefaulted(tif, TIFFTAG_PHOTOMETRIC, &photometric);
        size_t row = (width + 7) / 8;
        tmsize_t scan = TIFFScanlineSize(tif);
        uint8_t *line = malloc(scan > (tmsize_t) row ? scan : row);
        uint8_t *bits = malloc(row * height);
        int ok = line != NULL && bits != NULL;
        for (uint32_t y = 0; ok && y < height; y++) {
            if (TIFFReadScanline(tif, line, y, 0) < 0) { ok = 0; break; }
            for (size_t i = 0; i < row; i++)
                bits[y * row + i] = photometric == PHOTOMETRIC_MINISBLACK ? ~line[i] : line[i];
        }
        if (ok) {
            out = (*env)->NewByteArray(env, row * height);
            (*env)->SetByteArrayRegion(env, out, 0, row * height, (jbyte *) bits);
        }
        free(line);
        free(bits);
    }
    TIFFClose(tif);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_obbelia_frittenfax_fax_NativeFax_completionText(JNIEnv *env, jclass cls, jint code) {
    return (*env)->NewStringUTF(env, t30_completion_code_to_str(code));
}

/* T.30-Sitzung öffnen: Audio (fax_state) oder T.38-Endpunkt. 0 bei Fehler. */
JNIEXPORT jlong JNICALL Java_com_obbelia_frittenfax_fax_NativeFax_open(JNIEnv *env, jclass cls,
        jboolean caller, jboolean t38, jstring file, jstring ident, jstring header, jboolean ecm, jint modems) {
    session_t *s = calloc(1, sizeof(session_t));
    if (s == NULL) return 0;
    if (t38) {
        s->t38 = t38_terminal_init(NULL, caller, tx_packet, s);
        if (s->t38 == NULL) { free(s); return 0; }
        s->t30 = t38_terminal_get_t30_state(s->t38);
        t38_core_state_t *core = t38_terminal_get_t38_core_state(s->t38);
        t38_set_t38_version(core, 0);
        t38_set_data_rate_management_method(core, T38_DATA_RATE_MANAGEMENT_TRANSFERRED_TCF);
        t38_set_max_datagram_size(core, 400);
        t38_terminal_set_config(s->t38, 0);
        t38_terminal_set_tep_mode(s->t38, 0);
    } else {
        s->fax = fax_init(NULL, caller);
        if (s->fax == NULL) { free(s); return 0; }
        fax_set_transmit_on_idle(s->fax, 1);
        s->t30 = fax_get_t30_state(s->fax);
    }
    const char *f = (*env)->GetStringUTFChars(env, file, NULL);
    if (caller) t30_set_tx_file(s->t30, f, -1, -1);
    else t30_set_rx_file(s->t30, f, -1);
    (*env)->ReleaseStringUTFChars(env, file, f);
    const char *id = (*env)->GetStringUTFChars(env, ident, NULL);
    if (id[0]) t30_set_tx_ident(s->t30, id);
    (*env)->ReleaseStringUTFChars(env, ident, id);
    const char *h = (*env)->GetStringUTFChars(env, header, NULL);
    if (h[0]) t30_set_tx_page_header_info(s->t30, h);
    (*env)->ReleaseStringUTFChars(env, header, h);
    t30_set_ecm_capability(s->t30, ecm);
    t30_set_supported_compressions(s->t30, T30_SUPPORT_T4_1D_COMPRESSION | T30_SUPPORT_T4_2D_COMPRESSION
        | (ecm ? T30_SUPPORT_T6_COMPRESSION : 0));
    t30_set_supported_modems(s->t30, modems > 0 ? modems : (T30_SUPPORT_V27TER | T30_SUPPORT_V29 | T30_SUPPORT_V17));
    t30_set_phase_e_handler(s->t30, phase_e, s);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_obbelia_frittenfax_fax_NativeFax_audioRx(JNIEnv *env, jclass cls, jlong handle, jshortArray samples, jint n) {
    session_t *s = (session_t *) (intptr_t) handle;
    jshort *amp = (*env)->GetShortArrayElements(env, samples, NULL);
    fax_rx(s->fax, (int16_t *) amp, n);
    (*env)->ReleaseShortArrayElements(env, samples, amp, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_obbelia_frittenfax_fax_NativeFax_audioTx(JNIEnv *env, jclass cls, jlong handle, jshortArray samples) {
    session_t *s = (session_t *) (intptr_t) handle;
    jsize n = (*env)->GetArrayLength(env, samples);
    jshort *amp = (*env)->GetShortArrayElements(env, samples, NULL);
    int len = fax_tx(s->fax, (int16_t *) amp, n);
    (*env)->ReleaseShortArrayElements(env, samples, amp, 0);
    return len;
}

JNIEXPORT void JNICALL Java_com_obbelia_frittenfax_fax_NativeFax_t38Rx(JNIEnv *env, jclass cls, jlong handle, jbyteArray ifp, jint seq) {
    session_t *s = (session_t *) (intptr_t) handle;
    jsize n = (*env)->GetArrayLength(env, ifp);
    jbyte *buf = (*env)->GetByteArrayElements(env, ifp, NULL);
    t38_core_rx_ifp_packet(t38_terminal_get_t38_core_state(s->t38), (const uint8_t *) buf, n, (uint16_t) seq);
    (*env)->ReleaseByteArrayElements(env, ifp, buf, JNI_ABORT);
}

/* Zeit um [samples] (8000/s) weiterschalten; true, wenn die Sitzung zu Ende ist. */
JNIEXPORT jboolean JNICALL Java_com_obbelia_frittenfax_fax_NativeFax_t38Tick(JNIEnv *env, jclass cls, jlong handle, jint samples) {
    session_t *s = (session_t *) (intptr_t) handle;
    return t38_terminal_send_timeout(s->t38, samples) != 0;
}

/* Nächstes ausgehendes IFP-Paket; null, wenn keins wartet. */
JNIEXPORT jbyteArray JNICALL Java_com_obbelia_frittenfax_fax_NativeFax_t38Take(JNIEnv *env, jclass cls, jlong handle) {
    session_t *s = (session_t *) (intptr_t) handle;
    if (s->head == s->tail) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, s->queue_len[s->head]);
    (*env)->SetByteArrayRegion(env, out, 0, s->queue_len[s->head], (jbyte *) s->queue[s->head]);
    free(s->queue[s->head]);
    s->head = (s->head + 1) % QUEUE_MAX;
    return out;
}

/* Fertig (0/1), T.30-Ergebnis, übertragene Seiten, Bitrate. */
JNIEXPORT jintArray JNICALL Java_com_obbelia_frittenfax_fax_NativeFax_status(JNIEnv *env, jclass cls, jlong handle, jboolean caller) {
    session_t *s = (session_t *) (intptr_t) handle;
    t30_stats_t stats;
    t30_get_transfer_statistics(s->t30, &stats);
    jint info[4] = { s->done, s->result, caller ? stats.pages_tx : stats.pages_rx, stats.bit_rate };
    jintArray out = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, out, 0, 4, info);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_obbelia_frittenfax_fax_NativeFax_remoteIdent(JNIEnv *env, jclass cls, jlong handle) {
    session_t *s = (session_t *) (intptr_t) handle;
    const char *id = t30_get_rx_ident(s->t30);
    return (*env)->NewStringUTF(env, id ? id : "");
}

/* Sitzung schließen: T.30 beenden (schreibt die Empfangsdatei zu), freigeben; liefert das T.30-Ergebnis. */
JNIEXPORT jint JNICALL Java_com_obbelia_frittenfax_fax_NativeFax_close(JNIEnv *env, jclass cls, jlong handle) {
    session_t *s = (session_t *) (intptr_t) handle;
    if (!s->done) t30_terminate(s->t30);
    int result = s->result;
    if (s->t38) t38_terminal_free(s->t38);
    if (s->fax) fax_free(s->fax);
    while (s->head != s->tail) {
        free(s->queue[s->head]);
        s->head = (s->head + 1) % QUEUE_MAX;
    }
    free(s);
    return result;
}
