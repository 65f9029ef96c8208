/*
 * Two plain constants with no fields or methods; their declaration order fixes each ordinal.
 */
package hu.mitedor.android.ui

enum class KozmAllapot { meglevo, megveheto }
