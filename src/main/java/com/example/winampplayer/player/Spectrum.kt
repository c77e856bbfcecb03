package com.example.winampplayer.player

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

const val SPECTRUM_BANDS = 16

/**
 * The spectrum of one window of mono samples (-1..1, a power-of-two count): SPECTRUM_BANDS bands,
 * spaced evenly on a log scale from 60 Hz up to 16 kHz or the Nyquist frequency, each the loudest
 * bin in it mapped from -60..0 dB to 0..1. A full-scale sine reads about 1, silence 0.
 */
fun computeSpectrum(samples: FloatArray, sampleRate: Int): FloatArray {
    val n = samples.size
    // Hann window, then an in-place radix-2 FFT
    val re = FloatArray(n) { samples[it] * (0.5f - 0.5f * cos(2 * PI * it / (n - 1)).toFloat()) }
    val im = FloatArray(n)
    var j = 0
    for (i in 1 until n) {
        var bit = n shr 1
        while (j and bit != 0) {
            j = j xor bit
            bit = bit shr 1
        }
        j = j or bit
        if (i < j) {
            re[i] = re[j].also { re[j] = re[i] }
        }
    }
    var len = 2
    while (len <= n) {
        val angle = -2 * PI / len
        for (start in 0 until n step len) {
            for (k in 0 until len / 2) {
                val wr = cos(angle * k).toFloat()
                val wi = sin(angle * k).toFloat()
                val a = start + k
                val b = a + len / 2
                val tr = re[b] * wr - im[b] * wi
                val ti = re[b] * wi + im[b] * wr
                re[b] = re[a] - tr
                im[b] = im[a] - ti
                re[a] += tr
                im[a] += ti
            }
        }
        len *= 2
    }
    val top = minOf(16_000f, sampleRate / 2f)
    val binHz = sampleRate.toFloat() / n
    return FloatArray(SPECTRUM_BANDS) { band ->
        val from = 60f * (top / 60f).pow(band / SPECTRUM_BANDS.toFloat())
        val to = 60f * (top / 60f).pow((band + 1) / SPECTRUM_BANDS.toFloat())
        val lo = (from / binHz).toInt().coerceIn(1, n / 2 - 1)
        val hi = (to / binHz).toInt().coerceIn(lo + 1, n / 2)
        var peak = 0f
        for (k in lo until hi) peak = maxOf(peak, hypot(re[k], im[k]) / (n / 4f))
        ((20 * log10(peak + 1e-9f) + 60f) / 60f).coerceIn(0f, 1f)
    }
}
