/*
 * Four plain constants with no fields or methods; their declaration order fixes each ordinal.
 */
package hu.mitedor.android.ui

enum class KlanGomb { MEGHIVO_ELFOGADASA, BELEPES, JELENTKEZETT, JELENTKEZES }
