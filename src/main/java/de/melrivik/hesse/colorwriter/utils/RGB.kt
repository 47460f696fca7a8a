/*
 * A plain colour triple of doubles; StainColor expects each channel on a 0–255 scale.
 */
package de.melrivik.hesse.colorwriter.utils

data class RGB constructor(val R: Double, val G: Double, val B: Double)
