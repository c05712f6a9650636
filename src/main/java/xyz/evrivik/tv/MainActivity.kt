/*
 * Holds the label for the favourites category, which begins with a star character.
 */
package xyz.evrivik.tv

const val FAV = "\u2605 Favorites"
