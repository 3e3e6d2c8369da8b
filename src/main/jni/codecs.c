/*
 * Native side of a.perelygin.orcdamnar.codecs.CodecWrapper: decodes one track with FFmpeg into
 * interleaved s16 PCM (at most 2 channels, source rate), builds one waveform peak per pixel of
 * the full track length, draws the visible peaks on a Canvas and clips a selection to MP3 with
 * LAME. Positions are in -1..1 units over the whole track, as in the Java views.
 * The single track context is guarded by a mutex: the service thread decodes, invalidates and
 * clips while the UI thread draws.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <lame/lame.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libswresample/swresample.h>

#define FN(name) Java_a_perelygin_orcdamnar_codecs_CodecWrapper_##name
#define CHUNK 8192              /* frames per LAME call */
#define MAX_LEN (1 << 24)       /* cap on the full length in pixels */

/* Return codes; ERROR_OK matches CodecWrapper.ERROR_OK. */
enum {
    ERROR_OK = 0, ERROR_NO_CONTEXT = -1, ERROR_BAD_ARGS = -2, ERROR_IO = -3,
    ERROR_ENCODE = -4, ERROR_NO_MEMORY = -5
};

/* The decoded track. A frame is one sample per channel. */
typedef struct {
    int16_t *pcm;       /* interleaved s16 */
    uint16_t *amp;      /* per frame: max |sample| over channels, 0..32768 */
    float *peaks;       /* per pixel of the full length: 0..1, NULL until invalidated */
    int64_t frames;
    int rate, channels, len;
} Track;

static Track *track;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID rectL, rectT, rectR, rectB, rectfL, rectfR;
static jmethodID drawRectM, drawLineM;

static void track_free(Track *t)
{
    if (!t) return;
    free(t->pcm); free(t->amp); free(t->peaks); free(t);
}

/* Looks the Rect/RectF fields and Canvas methods up once; 0 (with a pending exception) on failure. */
static int ids(JNIEnv *env)
{
    jclass c;
    jmethodID line;
    if (drawLineM) return 1;
    if (!(c = (*env)->FindClass(env, "android/graphics/Rect"))) return 0;
    rectL = (*env)->GetFieldID(env, c, "left", "I");
    if (rectL) rectT = (*env)->GetFieldID(env, c, "top", "I");
    if (rectT) rectR = (*env)->GetFieldID(env, c, "right", "I");
    if (rectR) rectB = (*env)->GetFieldID(env, c, "bottom", "I");
    (*env)->DeleteLocalRef(env, c);
    if (!rectB || !(c = (*env)->FindClass(env, "android/graphics/RectF"))) return 0;
    rectfL = (*env)->GetFieldID(env, c, "left", "F");
    if (rectfL) rectfR = (*env)->GetFieldID(env, c, "right", "F");
    (*env)->DeleteLocalRef(env, c);
    if (!rectfR || !(c = (*env)->FindClass(env, "android/graphics/Canvas"))) return 0;
    drawRectM = (*env)->GetMethodID(env, c, "drawRect", "(FFFFLandroid/graphics/Paint;)V");
    line = drawRectM ? (*env)->GetMethodID(env, c, "drawLine", "(FFFFLandroid/graphics/Paint;)V") : NULL;
    (*env)->DeleteLocalRef(env, c);
    return (drawLineM = line) != NULL;
}

static int rect_w(JNIEnv *env, jobject r)
{
    return (*env)->GetIntField(env, r, rectR) - (*env)->GetIntField(env, r, rectL);
}

static int rect_h(JNIEnv *env, jobject r)
{
    return (*env)->GetIntField(env, r, rectB) - (*env)->GetIntField(env, r, rectT);
}

/* Java's Math.round(float): floor(x + 0.5). */
static double jround(double x)
{
    return floor(x + 0.5);
}

/* Converts one decoded frame (NULL flushes the resampler) and appends it to t->pcm. */
static int append(Track *t, SwrContext *swr, AVFrame *fr, int64_t *cap)
{
    int in = fr ? fr->nb_samples : 0, max = swr_get_out_samples(swr, in), got;
    uint8_t *out;
    if (max < 0) return -1;
    if (t->frames + max > *cap) {
        int64_t c = (t->frames + max) * 2;
        int16_t *p = realloc(t->pcm, c * t->channels * sizeof *p);
        if (!p) return -1;
        t->pcm = p; *cap = c;
    }
    out = (uint8_t *)(t->pcm + t->frames * t->channels);
    got = swr_convert(swr, &out, max, fr ? (const uint8_t **)fr->extended_data : NULL, in);
    if (got < 0) return -1;
    t->frames += got;
    return 0;
}

/* Decodes the first audio stream of path; NULL if it can't be opened or holds no audio. */
static Track *decode(const char *path)
{
    AVFormatContext *fmt = NULL;
    AVCodecContext *cc = NULL;
    SwrContext *swr = NULL;
    const AVCodec *dec = NULL;
    AVChannelLayout out = { 0 };
    AVPacket *pkt = av_packet_alloc();
    AVFrame *fr = av_frame_alloc();
    Track *t = calloc(1, sizeof *t);
    int16_t *shrunk;
    int64_t cap = 0, i;
    int si = -1, eof = 0, ok = 0, c;

    if (!pkt || !fr || !t || avformat_open_input(&fmt, path, NULL, NULL) < 0
        || avformat_find_stream_info(fmt, NULL) < 0
        || (si = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &dec, 0)) < 0
        || !(cc = avcodec_alloc_context3(dec))
        || avcodec_parameters_to_context(cc, fmt->streams[si]->codecpar) < 0)
        goto done;
    cc->pkt_timebase = fmt->streams[si]->time_base;    /* for trimming encoder delay/padding */
    if (avcodec_open2(cc, dec, NULL) < 0 || cc->sample_rate <= 0 || cc->ch_layout.nb_channels <= 0)
        goto done;
    if (cc->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
        av_channel_layout_default(&cc->ch_layout, cc->ch_layout.nb_channels);
    t->rate = cc->sample_rate;
    t->channels = FFMIN(cc->ch_layout.nb_channels, 2);
    av_channel_layout_default(&out, t->channels);
    if (swr_alloc_set_opts2(&swr, &out, AV_SAMPLE_FMT_S16, t->rate,
                            &cc->ch_layout, cc->sample_fmt, cc->sample_rate, 0, NULL) < 0
        || swr_init(swr) < 0)
        goto done;

    /* Bad packets are skipped; at the end a NULL packet drains the decoder. */
    while (!eof) {
        if (av_read_frame(fmt, pkt) < 0) eof = 1;
        else if (pkt->stream_index != si) { av_packet_unref(pkt); continue; }
        avcodec_send_packet(cc, eof ? NULL : pkt);
        av_packet_unref(pkt);
        while (avcodec_receive_frame(cc, fr) >= 0) {
            c = append(t, swr, fr, &cap);
            av_frame_unref(fr);
            if (c < 0) goto done;
        }
    }
    if (append(t, swr, NULL, &cap) < 0 || t->frames <= 0
        || !(t->amp = malloc(t->frames * sizeof *t->amp)))
        goto done;
    if ((shrunk = realloc(t->pcm, t->frames * t->channels * sizeof *t->pcm))) t->pcm = shrunk;
    for (i = 0; i < t->frames; i++) {
        int m = 0, s;
        for (c = 0; c < t->channels; c++)
            if ((s = abs(t->pcm[i * t->channels + c])) > m) m = s;
        t->amp[i] = m;
    }
    ok = 1;
done:
    swr_free(&swr);
    avcodec_free_context(&cc);
    avformat_close_input(&fmt);
    av_packet_free(&pkt);
    av_frame_free(&fr);
    if (!ok) { track_free(t); t = NULL; }
    return t;
}

/* Maps x in -1..1 to a frame index in 0..n. */
static int64_t frame_at(float x, int64_t n)
{
    double f = jround((x + 1.0) / 2.0 * n);
    return !(f > 0) ? 0 : f > n ? n : (int64_t)f;
}

/* Writes n bytes LAME produced (n < 0 is a LAME error). */
static int put(const unsigned char *buf, int n, FILE *f)
{
    if (n < 0) return ERROR_ENCODE;
    return fwrite(buf, 1, n, f) == (size_t)n ? ERROR_OK : ERROR_IO;
}

/* Encodes frames a..b of t into f as MP3 with an ID3v2 comment (UTF-16 with BOM, or NULL). */
static int encode(Track *t, int64_t a, int64_t b, FILE *f, const unsigned short *comment, int clen)
{
    static const unsigned short nodesc[] = { 0xFEFF, 0 };
    int size = CHUNK * 5 / 4 + 7200 + 2 * clen + 1024, rc = ERROR_ENCODE, k, n;
    unsigned char *buf = malloc(size);
    lame_t gf = lame_init();
    short *s;

    if (!gf || !buf) goto done;
    lame_set_in_samplerate(gf, t->rate);
    lame_set_num_channels(gf, t->channels);
    lame_set_VBR(gf, vbr_default);  /* VBR frames leave room for the Xing/LAME info tag */
    lame_set_VBR_quality(gf, 4);
    id3tag_init(gf);
    id3tag_v2_only(gf);
    if (comment && id3tag_set_comment_utf16(gf, "eng", nodesc, comment) != 0) goto done;
    if (lame_init_params(gf) < 0) goto done;

    for (; a < b; a += k) {
        k = (int)FFMIN(b - a, CHUNK);
        s = t->pcm + a * t->channels;
        n = t->channels > 1 ? lame_encode_buffer_interleaved(gf, s, k, buf, size)
                            : lame_encode_buffer(gf, s, s, k, buf, size);
        if ((rc = put(buf, n, f)) != ERROR_OK) goto done;
    }
    if ((rc = put(buf, lame_encode_flush(gf, buf, size), f)) != ERROR_OK) goto done;
    lame_mp3_tags_fid(gf, f);   /* fills the Xing/LAME info frame written at the start */
done:
    if (gf) lame_close(gf);
    free(buf);
    return rc;
}

JNIEXPORT jobject JNICALL FN(initData)(JNIEnv *env, jobject self, jstring path,
                                       jobject contentRect, jobject viewport)
{
    const char *p;
    Track *t, *old;
    if (!path || !(p = (*env)->GetStringUTFChars(env, path, NULL))) return NULL;
    t = decode(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    pthread_mutex_lock(&lock);
    old = track;
    track = t;
    pthread_mutex_unlock(&lock);
    track_free(old);
    return t ? viewport : NULL;
}

JNIEXPORT jint JNICALL FN(invalidateWaveform)(JNIEnv *env, jobject self, jobject viewport,
                                              jobject contentRect)
{
    float vw = 0, cw = 0;
    double l = 0;
    int len, i, rc = ERROR_OK;
    float *pk;

    if (viewport && contentRect && ids(env)) {
        cw = (float)rect_w(env, contentRect);
        vw = (*env)->GetFloatField(env, viewport, rectfR) - (*env)->GetFloatField(env, viewport, rectfL);
        l = jround(2.0f * cw / vw);
    }
    pthread_mutex_lock(&lock);
    if (!track) rc = ERROR_NO_CONTEXT;
    else if (!(cw > 0 && vw > 0 && l >= 1 && l <= MAX_LEN)) rc = ERROR_BAD_ARGS;
    else if (!(pk = malloc((size_t)l * sizeof *pk))) rc = ERROR_NO_MEMORY;
    else {
        /* peak[i] = max amplitude over frames i*N/L .. (i+1)*N/L, at least one frame */
        len = (int)l;
        for (i = 0; i < len; i++) {
            int64_t a = i * track->frames / len, b = (i + 1) * track->frames / len;
            int m = 0;
            for (b = FFMAX(b, a + 1); a < b; a++)
                if (track->amp[a] > m) m = track->amp[a];
            pk[i] = m / 32768.0f;
        }
        free(track->peaks);
        track->peaks = pk;
        track->len = len;
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL FN(drawWaveform)(JNIEnv *env, jobject self, jobject canvas, jobject wave,
                                        jobject erase, jobject contentRect, jobject viewport)
{
    int w, h, x, off, rc = ERROR_OK;
    float mid, d;

    if (!canvas || !contentRect || !viewport || !ids(env)) return ERROR_BAD_ARGS;
    w = rect_w(env, contentRect);
    h = rect_h(env, contentRect);
    mid = h / 2.0f;
    (*env)->CallVoidMethod(env, canvas, drawRectM, 0.0f, 0.0f, (jfloat)w, (jfloat)h, erase);
    if ((*env)->ExceptionCheck(env)) return ERROR_BAD_ARGS;

    pthread_mutex_lock(&lock);
    if (!track || !track->peaks) rc = ERROR_NO_CONTEXT;
    else {
        /* first visible pixel of the full length */
        off = (int)jround(((*env)->GetFloatField(env, viewport, rectfL) + 1.0) / 2.0 * track->len);
        for (x = FFMAX(0, -off); x < w && off + x < track->len; x++) {
            d = track->peaks[off + x] * mid;
            (*env)->CallVoidMethod(env, canvas, drawLineM, (jfloat)x, mid - d, (jfloat)x, mid + d, wave);
            if ((*env)->ExceptionCheck(env)) { rc = ERROR_BAD_ARGS; break; }
        }
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL FN(clipData)(JNIEnv *env, jobject self, jstring savePath, jobject selection,
                                    jobject contentRect, jobject viewport, jstring metaData)
{
    int rc, clen = metaData ? (*env)->GetStringLength(env, metaData) : 0;
    jchar *cm = NULL;
    const char *p;
    int64_t a, b;
    FILE *f;

    if (!savePath || !selection || !ids(env)) return ERROR_BAD_ARGS;
    if (clen > 0) {     /* UTF-16 comment with a BOM, as LAME wants */
        if (!(cm = malloc((clen + 2) * sizeof *cm))) return ERROR_NO_MEMORY;
        cm[0] = 0xFEFF;
        (*env)->GetStringRegion(env, metaData, 0, clen, cm + 1);
        cm[clen + 1] = 0;
    }
    if (!(p = (*env)->GetStringUTFChars(env, savePath, NULL))) { free(cm); return ERROR_NO_MEMORY; }

    pthread_mutex_lock(&lock);
    if (!track) rc = ERROR_NO_CONTEXT;
    else if ((a = frame_at((*env)->GetFloatField(env, selection, rectfL), track->frames))
             >= (b = frame_at((*env)->GetFloatField(env, selection, rectfR), track->frames)))
        rc = ERROR_BAD_ARGS;
    else if (!(f = fopen(p, "w+b"))) rc = ERROR_IO;
    else {
        rc = encode(track, a, b, f, cm, clen);
        if (fclose(f) != 0 && rc == ERROR_OK) rc = ERROR_IO;
        if (rc != ERROR_OK) remove(p);
    }
    pthread_mutex_unlock(&lock);

    (*env)->ReleaseStringUTFChars(env, savePath, p);
    free(cm);
    return rc;
}

JNIEXPORT void JNICALL FN(destroyTrackContext)(JNIEnv *env, jobject self)
{
    Track *old;
    pthread_mutex_lock(&lock);
    old = track;
    track = NULL;
    pthread_mutex_unlock(&lock);
    track_free(old);
}
