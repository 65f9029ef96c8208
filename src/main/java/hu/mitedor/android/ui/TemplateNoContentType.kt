/*
 * One shared object instance, usable as an (Any?) -> Any? lambda.
 */
package hu.mitedor.android.ui

/**
 * Returns null for every argument, so every item gets the same null.
 */
object TemplateNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
