package hu.mitedor.android

import android.content.Context

/**
 * Nested Uzenet arguments are resolved recursively. Without an id, szoveg is used, else an empty
 * string.
 */
fun Uzenet.szovege(ctx: Context): String =
    (id?.let { ctx.getString(it, *args.map { a -> if (a is Uzenet) a.szovege(ctx) else a }.toTypedArray()) } ?: szoveg ?: "")

/**
 * The arguments keep their call order as a list.
 */
fun uz(id: Int, vararg args: Any): Uzenet = Uzenet(id = id, args = args.toList())
