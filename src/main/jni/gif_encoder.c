/*
 * Native side of com.pelratra.studio.gifmaker.encoder.GifEncoder (library "kayak").
 *
 * Writes an animated GIF89a file frame by frame. Each frame of Android ARGB ints (0xAARRGGBB,
 * row-major, stride = width) gets a local colour table of at most 256 colours: a frame with few
 * enough distinct colours keeps them exactly, any other frame gets a palette learned from a sample
 * of its pixels by a self-organising colour network, refined by two averaging passes. The indices
 * are LZW-compressed as the GIF format asks.
 *
 * Calls come in the order open, setRepeat, setQuality, setTransparent, addFrame (any number of
 * times), close, all on one thread.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_COLORS 256
#define LZW_MAX_CODES 4096
#define LZW_HASH_BITS 13
#define LZW_HASH_SIZE (1 << LZW_HASH_BITS)
#define EXACT_HASH_SIZE 1024
#define NEAREST_CACHE_BITS 16
#define NEAREST_CACHE_SIZE (1 << NEAREST_CACHE_BITS)
#define REFINE_PASSES 2

/**
 * One open GIF file. The address of this struct is the handle the Java side keeps.
 */
typedef struct {
    FILE *file;
    int width;
    int height;
    int repeat;          /* -1 writes no loop extension, 0 loops forever, n plays n more times */
    int sample;          /* colour-reduction sample factor: 1 best, 30 fastest */
    int transparent;     /* non-zero: pixels with alpha 0 become the transparent index */
    int headerWritten;
    uint8_t *indices;    /* palette index of every pixel of the current frame */
} GifWriter;

typedef struct {
    int count;
    uint8_t rgb[MAX_COLORS][3];
} Palette;

/**
 * Packs LZW codes into bytes, least significant bit first, and the bytes into sub-blocks of at
 * most 255 bytes, each led by its length.
 */
typedef struct {
    FILE *file;
    uint8_t block[255];
    int blockLength;
    uint32_t bits;
    int bitCount;
} BlockWriter;

static void putLittleShort(FILE *file, int value) {
    fputc(value & 0xFF, file);
    fputc((value >> 8) & 0xFF, file);
}

static int isTransparentPixel(const GifWriter *writer, jint pixel) {
    return writer->transparent && (((uint32_t) pixel) >> 24) == 0;
}

/* ---------------------------------------------------------------------------------------------
 * Palette
 * ------------------------------------------------------------------------------------------- */

static uint32_t hashColor(uint32_t rgb) {
    return rgb * 2654435761u;
}

/**
 * Collects the distinct colours of the frame into the palette and maps every pixel to its entry.
 * Returns 0 when the frame has more than limit colours, leaving the palette unusable.
 */
static int buildExactPalette(const GifWriter *writer, const jint *pixels, int count, int limit,
                             Palette *palette) {
    uint32_t keys[EXACT_HASH_SIZE];
    uint8_t values[EXACT_HASH_SIZE];
    int i;

    /* A key holds the colour plus one, so 0 marks a free slot. */
    memset(keys, 0, sizeof(keys));
    palette->count = 0;
    for (i = 0; i < count; i++) {
        uint32_t rgb;
        uint32_t slot;
        if (isTransparentPixel(writer, pixels[i])) {
            continue;
        }
        rgb = ((uint32_t) pixels[i]) & 0xFFFFFF;
        slot = hashColor(rgb) >> (32 - 10);
        while (keys[slot] != 0 && keys[slot] != rgb + 1) {
            slot = (slot + 1) & (EXACT_HASH_SIZE - 1);
        }
        if (keys[slot] == 0) {
            if (palette->count == limit) {
                return 0;
            }
            keys[slot] = rgb + 1;
            values[slot] = (uint8_t) palette->count;
            palette->rgb[palette->count][0] = (uint8_t) (rgb >> 16);
            palette->rgb[palette->count][1] = (uint8_t) (rgb >> 8);
            palette->rgb[palette->count][2] = (uint8_t) rgb;
            palette->count++;
        }
        writer->indices[i] = values[slot];
    }
    return 1;
}

/**
 * Picks the pixels the palette learns from: every sample-th pixel on average, visited with a
 * prime step so that the picks do not line up in columns. Transparent pixels are left out.
 * Returns how many were picked.
 */
static int pickSamples(const GifWriter *writer, const jint *pixels, int count, int sample,
                       uint32_t *out) {
    static const int primes[] = {499, 491, 487, 503};
    int step = 1;
    int wanted = count / sample;
    int picked = 0;
    int position = 0;
    int i;

    /* Small frames are learned from every pixel. */
    if (wanted < 1024) {
        wanted = count < 1024 ? count : 1024;
    }
    for (i = 0; i < 4; i++) {
        if (count % primes[i] != 0) {
            step = primes[i];
            break;
        }
    }
    for (i = 0; i < wanted; i++) {
        if (!isTransparentPixel(writer, pixels[position])) {
            out[picked++] = ((uint32_t) pixels[position]) & 0xFFFFFF;
        }
        position = (int) (((int64_t) position + step) % count);
    }
    return picked;
}

/**
 * Trains a one-dimensional self-organising network of colours on the samples. Each sample pulls
 * the closest neuron, and with less force its neighbours in the network, towards itself; the pull
 * and the neighbourhood shrink as training goes on. A neuron that rarely wins gets a growing bias
 * that lets it win, so that no colour of the palette is left unused.
 */
static void trainNetwork(const uint32_t *samples, int sampleCount, int sample, int size,
                         Palette *palette) {
    const double beta = 1.0 / 1024.0;
    const double gamma = 1024.0;
    const int phases = 100;
    double network[MAX_COLORS][3];
    double frequency[MAX_COLORS];
    double bias[MAX_COLORS];
    double alpha = 1.0;
    double radius = size / 8.0;
    double alphaDecay = 30.0 + (sample - 1) / 3.0;
    int stepsPerPhase;
    int steps;
    int i, s, c;

    /* The neurons start on the grey line from black to white. */
    for (i = 0; i < size; i++) {
        double grey = size > 1 ? (255.0 * i) / (size - 1) : 128.0;
        network[i][0] = grey;
        network[i][1] = grey;
        network[i][2] = grey;
        frequency[i] = 1.0 / size;
        bias[i] = 0.0;
    }

    /* At least a few rounds over the net, even for a small sample. */
    steps = sampleCount < 4 * size ? 4 * size : sampleCount;
    stepsPerPhase = steps / phases;
    if (stepsPerPhase < 1) {
        stepsPerPhase = 1;
    }

    for (s = 0; s < steps; s++) {
        uint32_t rgb = samples[s % sampleCount];
        double color[3];
        int winner = 0;
        double winnerDistance = 1e30;
        int reach;

        color[0] = (double) ((rgb >> 16) & 0xFF);
        color[1] = (double) ((rgb >> 8) & 0xFF);
        color[2] = (double) (rgb & 0xFF);

        for (i = 0; i < size; i++) {
            double distance = 0.0;
            for (c = 0; c < 3; c++) {
                double d = network[i][c] - color[c];
                distance += d < 0 ? -d : d;
            }
            distance -= bias[i];
            if (distance < winnerDistance) {
                winnerDistance = distance;
                winner = i;
            }
            /* Every neuron's frequency decays; the winner's is topped up below. */
            bias[i] += beta * gamma * frequency[i];
            frequency[i] -= beta * frequency[i];
        }
        frequency[winner] += beta;
        bias[winner] -= beta * gamma;

        reach = (int) radius;
        for (i = winner - reach; i <= winner + reach; i++) {
            double pull;
            int distance = i - winner;
            if (i < 0 || i >= size) {
                continue;
            }
            if (reach <= 1) {
                if (i != winner) {
                    continue;
                }
                pull = alpha;
            } else {
                pull = alpha * (double) (reach * reach - distance * distance) / (reach * reach);
            }
            for (c = 0; c < 3; c++) {
                network[i][c] -= pull * (network[i][c] - color[c]);
            }
        }

        if ((s + 1) % stepsPerPhase == 0) {
            alpha -= alpha / alphaDecay;
            radius -= radius / 30.0;
        }
    }

    palette->count = size;
    for (i = 0; i < size; i++) {
        for (c = 0; c < 3; c++) {
            double v = network[i][c] + 0.5;
            palette->rgb[i][c] = (uint8_t) (v < 0 ? 0 : (v > 255 ? 255 : v));
        }
    }
}

/**
 * Returns the palette entry closest to the colour (squared distance in RGB).
 */
static int findNearest(const Palette *palette, uint32_t rgb) {
    int r = (int) ((rgb >> 16) & 0xFF);
    int g = (int) ((rgb >> 8) & 0xFF);
    int b = (int) (rgb & 0xFF);
    int best = 0;
    int bestDistance = 0x7FFFFFFF;
    int i;

    for (i = 0; i < palette->count; i++) {
        int dr = palette->rgb[i][0] - r;
        int distance = dr * dr;
        int dg, db;
        if (distance >= bestDistance) {
            continue;
        }
        dg = palette->rgb[i][1] - g;
        distance += dg * dg;
        if (distance >= bestDistance) {
            continue;
        }
        db = palette->rgb[i][2] - b;
        distance += db * db;
        if (distance < bestDistance) {
            bestDistance = distance;
            best = i;
            if (distance == 0) {
                break;
            }
        }
    }
    return best;
}

/**
 * Moves every palette entry to the mean of the samples closest to it (entries no sample is
 * closest to stay where they are).
 */
static void refinePalette(const uint32_t *samples, int sampleCount, Palette *palette) {
    double sums[MAX_COLORS][3];
    int counts[MAX_COLORS];
    int i, c;

    memset(sums, 0, sizeof(sums));
    memset(counts, 0, sizeof(counts));
    for (i = 0; i < sampleCount; i++) {
        int nearest = findNearest(palette, samples[i]);
        sums[nearest][0] += (double) ((samples[i] >> 16) & 0xFF);
        sums[nearest][1] += (double) ((samples[i] >> 8) & 0xFF);
        sums[nearest][2] += (double) (samples[i] & 0xFF);
        counts[nearest]++;
    }
    for (i = 0; i < palette->count; i++) {
        if (counts[i] > 0) {
            for (c = 0; c < 3; c++) {
                palette->rgb[i][c] = (uint8_t) (sums[i][c] / counts[i] + 0.5);
            }
        }
    }
}

/**
 * Builds a palette of at most limit colours for a frame with more colours than that, and maps
 * every pixel to its nearest entry. Returns 0 when memory runs out.
 */
static int buildLearnedPalette(const GifWriter *writer, const jint *pixels, int count, int limit,
                               Palette *palette) {
    uint32_t *samples;
    uint32_t *cacheKeys;
    uint8_t *cacheValues;
    int sampleCount;
    int i;

    samples = (uint32_t *) malloc(sizeof(uint32_t) * (size_t) count);
    cacheKeys = (uint32_t *) calloc(NEAREST_CACHE_SIZE, sizeof(uint32_t));
    cacheValues = (uint8_t *) malloc(NEAREST_CACHE_SIZE);
    if (samples == NULL || cacheKeys == NULL || cacheValues == NULL) {
        free(samples);
        free(cacheKeys);
        free(cacheValues);
        return 0;
    }

    sampleCount = pickSamples(writer, pixels, count, writer->sample, samples);
    trainNetwork(samples, sampleCount, writer->sample, limit, palette);
    for (i = 0; i < REFINE_PASSES; i++) {
        refinePalette(samples, sampleCount, palette);
    }

    /* Neighbouring pixels often share a colour, so the last answer per colour slot is kept. */
    for (i = 0; i < count; i++) {
        uint32_t rgb;
        uint32_t slot;
        if (isTransparentPixel(writer, pixels[i])) {
            continue;
        }
        rgb = ((uint32_t) pixels[i]) & 0xFFFFFF;
        slot = hashColor(rgb) >> (32 - NEAREST_CACHE_BITS);
        if (cacheKeys[slot] != rgb + 1) {
            cacheKeys[slot] = rgb + 1;
            cacheValues[slot] = (uint8_t) findNearest(palette, rgb);
        }
        writer->indices[i] = cacheValues[slot];
    }

    free(samples);
    free(cacheKeys);
    free(cacheValues);
    return 1;
}

/* ---------------------------------------------------------------------------------------------
 * LZW
 * ------------------------------------------------------------------------------------------- */

static void flushBlock(BlockWriter *writer) {
    if (writer->blockLength > 0) {
        fputc(writer->blockLength, writer->file);
        fwrite(writer->block, 1, (size_t) writer->blockLength, writer->file);
        writer->blockLength = 0;
    }
}

static void putByte(BlockWriter *writer, int value) {
    writer->block[writer->blockLength++] = (uint8_t) value;
    if (writer->blockLength == 255) {
        flushBlock(writer);
    }
}

static void putCode(BlockWriter *writer, int code, int size) {
    writer->bits |= ((uint32_t) code) << writer->bitCount;
    writer->bitCount += size;
    while (writer->bitCount >= 8) {
        putByte(writer, (int) (writer->bits & 0xFF));
        writer->bits >>= 8;
        writer->bitCount -= 8;
    }
}

/**
 * Writes the image data of one frame: the minimum code size, the LZW codes in sub-blocks and the
 * empty block that ends them. The dictionary maps (prefix code, next index) to a code through an
 * open-addressing hash table, and starts over with a clear code when all 4096 codes are taken.
 */
static void writeLzw(FILE *file, const uint8_t *indices, int count, int minCodeSize) {
    int32_t keys[LZW_HASH_SIZE];
    int16_t codes[LZW_HASH_SIZE];
    BlockWriter writer;
    const int clearCode = 1 << minCodeSize;
    const int endCode = clearCode + 1;
    int codeSize = minCodeSize + 1;
    int nextCode = endCode + 1;
    int prefix;
    int i;

    memset(&writer, 0, sizeof(writer));
    writer.file = file;
    memset(keys, 0xFF, sizeof(keys));

    fputc(minCodeSize, file);
    putCode(&writer, clearCode, codeSize);
    prefix = count > 0 ? indices[0] : 0;
    for (i = 1; i < count; i++) {
        int32_t key = (prefix << 8) | indices[i];
        uint32_t slot = (((uint32_t) key) * 2654435761u) >> (32 - LZW_HASH_BITS);
        while (keys[slot] != -1 && keys[slot] != key) {
            slot = (slot + 1) & (LZW_HASH_SIZE - 1);
        }
        if (keys[slot] == key) {
            prefix = codes[slot];
            continue;
        }
        putCode(&writer, prefix, codeSize);
        if (nextCode < LZW_MAX_CODES) {
            keys[slot] = key;
            codes[slot] = (int16_t) nextCode;
            nextCode++;
            /* The decoder adds its entry one code later, so it widens when it reaches this. */
            if (nextCode > (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
        } else {
            putCode(&writer, clearCode, codeSize);
            memset(keys, 0xFF, sizeof(keys));
            codeSize = minCodeSize + 1;
            nextCode = endCode + 1;
        }
        prefix = indices[i];
    }
    if (count > 0) {
        putCode(&writer, prefix, codeSize);
    }
    putCode(&writer, endCode, codeSize);
    if (writer.bitCount > 0) {
        putByte(&writer, (int) (writer.bits & 0xFF));
    }
    flushBlock(&writer);
    fputc(0, file);
}

/* ---------------------------------------------------------------------------------------------
 * File structure
 * ------------------------------------------------------------------------------------------- */

/**
 * Writes the signature, the logical screen descriptor (no global colour table: every frame has its
 * own) and, when a repeat count was set, the NETSCAPE2.0 loop extension.
 */
static void writeHeader(GifWriter *writer) {
    fwrite("GIF89a", 1, 6, writer->file);
    putLittleShort(writer->file, writer->width);
    putLittleShort(writer->file, writer->height);
    fputc(0x70, writer->file); /* 8 bits of colour resolution, no global colour table */
    fputc(0, writer->file);    /* background colour index */
    fputc(0, writer->file);    /* square pixels */
    if (writer->repeat >= 0) {
        fputc(0x21, writer->file);
        fputc(0xFF, writer->file);
        fputc(11, writer->file);
        fwrite("NETSCAPE2.0", 1, 11, writer->file);
        fputc(3, writer->file);
        fputc(1, writer->file);
        putLittleShort(writer->file, writer->repeat);
        fputc(0, writer->file);
    }
    writer->headerWritten = 1;
}

/**
 * Writes one frame. Returns 0 when memory runs out or the file cannot be written.
 */
static int writeFrame(GifWriter *writer, const jint *pixels, int delayMs) {
    const int count = writer->width * writer->height;
    Palette palette;
    const int hasTransparent = writer->transparent;
    int transparentIndex = 0;
    int limit;
    int tableBits;
    int delay;
    int i;

    if (!writer->headerWritten) {
        writeHeader(writer);
    }

    /* While transparency is on, every frame gets a transparent index, even one without
     * transparent pixels, so that decoders clear each frame to transparent when they dispose it.
     * That index takes one of the 256 places. */
    limit = hasTransparent ? MAX_COLORS - 1 : MAX_COLORS;
    if (!buildExactPalette(writer, pixels, count, limit, &palette)) {
        if (!buildLearnedPalette(writer, pixels, count, limit, &palette)) {
            return 0;
        }
    }
    if (hasTransparent) {
        transparentIndex = palette.count;
        palette.rgb[transparentIndex][0] = 0;
        palette.rgb[transparentIndex][1] = 0;
        palette.rgb[transparentIndex][2] = 0;
        palette.count++;
        for (i = 0; i < count; i++) {
            if (isTransparentPixel(writer, pixels[i])) {
                writer->indices[i] = (uint8_t) transparentIndex;
            }
        }
    }
    tableBits = 1;
    while ((1 << tableBits) < palette.count) {
        tableBits++;
    }

    /* Graphic control extension: the delay in centiseconds, rounded. While transparency is on,
     * each frame is cleared to the background (transparent) after it is shown, so the transparent
     * pixels of the next frame show the background and not this frame. */
    delay = delayMs <= 0 ? 0 : (delayMs + 5) / 10;
    if (delay > 0xFFFF) {
        delay = 0xFFFF;
    }
    fputc(0x21, writer->file);
    fputc(0xF9, writer->file);
    fputc(4, writer->file);
    fputc(((writer->transparent ? 2 : 1) << 2) | (hasTransparent ? 1 : 0), writer->file);
    putLittleShort(writer->file, delay);
    fputc(hasTransparent ? transparentIndex : 0, writer->file);
    fputc(0, writer->file);

    /* Image descriptor covering the whole screen, with a local colour table. */
    fputc(0x2C, writer->file);
    putLittleShort(writer->file, 0);
    putLittleShort(writer->file, 0);
    putLittleShort(writer->file, writer->width);
    putLittleShort(writer->file, writer->height);
    fputc(0x80 | (tableBits - 1), writer->file);
    for (i = 0; i < (1 << tableBits); i++) {
        if (i < palette.count) {
            fwrite(palette.rgb[i], 1, 3, writer->file);
        } else {
            fputc(0, writer->file);
            fputc(0, writer->file);
            fputc(0, writer->file);
        }
    }

    writeLzw(writer->file, writer->indices, count, tableBits < 2 ? 2 : tableBits);
    return !ferror(writer->file);
}

/* ---------------------------------------------------------------------------------------------
 * JNI
 * ------------------------------------------------------------------------------------------- */

/**
 * Receives the Activity that is about to use the encoder. The encoder keeps no state across files
 * and needs nothing from it, so no call depends on this one.
 */
JNIEXPORT void JNICALL
Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_init(JNIEnv *env, jclass clazz,
                                                           jobject context) {
    (void) env;
    (void) clazz;
    (void) context;
}

/**
 * Creates the file at path for a GIF of width x height. Returns the handle, or 0 when the size is
 * not one a GIF can hold or the file cannot be created.
 */
JNIEXPORT jlong JNICALL
Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_nativeInit(JNIEnv *env, jobject thiz,
                                                                 jobject context, jint width,
                                                                 jint height, jstring path) {
    GifWriter *writer;
    const char *filePath;
    (void) thiz;
    (void) context;

    if (path == NULL || width <= 0 || height <= 0 || width > 0xFFFF || height > 0xFFFF) {
        return 0;
    }
    writer = (GifWriter *) calloc(1, sizeof(GifWriter));
    if (writer == NULL) {
        return 0;
    }
    writer->indices = (uint8_t *) malloc((size_t) width * (size_t) height);
    filePath = (*env)->GetStringUTFChars(env, path, NULL);
    if (writer->indices == NULL || filePath == NULL) {
        if (filePath != NULL) {
            (*env)->ReleaseStringUTFChars(env, path, filePath);
        }
        free(writer->indices);
        free(writer);
        return 0;
    }
    writer->file = fopen(filePath, "wb");
    (*env)->ReleaseStringUTFChars(env, path, filePath);
    if (writer->file == NULL) {
        free(writer->indices);
        free(writer);
        return 0;
    }
    writer->width = width;
    writer->height = height;
    writer->repeat = -1;
    writer->sample = 10;
    writer->transparent = 0;
    writer->headerWritten = 0;
    return (jlong) (intptr_t) writer;
}

/**
 * Sets how often the animation plays: 0 loops forever, n plays it n more times. It is written
 * with the header, so it counts only before the first frame.
 */
JNIEXPORT void JNICALL
Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_nativeSetRepeat(JNIEnv *env, jobject thiz,
                                                                      jlong handle, jint repeat) {
    GifWriter *writer = (GifWriter *) (intptr_t) handle;
    (void) env;
    (void) thiz;
    if (writer != NULL && repeat >= 0) {
        writer->repeat = repeat > 0xFFFF ? 0xFFFF : repeat;
    }
}

/**
 * Sets the colour-reduction sample factor: 1 learns from every pixel (best), 30 from one in 30
 * (fastest). The app passes 5, 10 or 15.
 */
JNIEXPORT void JNICALL
Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_nativeSetQuality(JNIEnv *env, jobject thiz,
                                                                       jlong handle,
                                                                       jint quality) {
    GifWriter *writer = (GifWriter *) (intptr_t) handle;
    (void) env;
    (void) thiz;
    if (writer != NULL) {
        writer->sample = quality < 1 ? 1 : (quality > 30 ? 30 : quality);
    }
}

/**
 * 0 makes the pixels whose alpha is 0 transparent in every following frame; -1 (or any other
 * value) turns transparency off, and those pixels then keep their colour.
 */
JNIEXPORT void JNICALL
Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_nativeSetTransparent(JNIEnv *env,
                                                                           jobject thiz,
                                                                           jlong handle,
                                                                           jint color) {
    GifWriter *writer = (GifWriter *) (intptr_t) handle;
    (void) env;
    (void) thiz;
    if (writer != NULL) {
        writer->transparent = color == 0;
    }
}

/**
 * Adds a frame of width x height ARGB pixels shown for delay milliseconds. Returns false when the
 * array is too short or the frame could not be written.
 */
JNIEXPORT jboolean JNICALL
Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_nativeAddFrame(JNIEnv *env, jobject thiz,
                                                                     jlong handle,
                                                                     jintArray data,
                                                                     jint delay) {
    GifWriter *writer = (GifWriter *) (intptr_t) handle;
    jint *pixels;
    int written;
    (void) thiz;

    if (writer == NULL || data == NULL
            || (*env)->GetArrayLength(env, data) < writer->width * writer->height) {
        return JNI_FALSE;
    }
    pixels = (*env)->GetIntArrayElements(env, data, NULL);
    if (pixels == NULL) {
        return JNI_FALSE;
    }
    written = writeFrame(writer, pixels, delay);
    (*env)->ReleaseIntArrayElements(env, data, pixels, JNI_ABORT);
    return written ? JNI_TRUE : JNI_FALSE;
}

/**
 * Writes the trailer, closes the file and frees the handle. A handle of 0 is ignored.
 */
JNIEXPORT void JNICALL
Java_com_pelratra_studio_gifmaker_encoder_GifEncoder_nativeClose(JNIEnv *env, jobject thiz,
                                                                  jlong handle) {
    GifWriter *writer = (GifWriter *) (intptr_t) handle;
    (void) env;
    (void) thiz;
    if (writer == NULL) {
        return;
    }
    if (!writer->headerWritten) {
        writeHeader(writer);
    }
    fputc(0x3B, writer->file);
    fclose(writer->file);
    free(writer->indices);
    free(writer);
}
