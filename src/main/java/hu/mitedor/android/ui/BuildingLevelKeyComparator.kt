/*
 * Orders map entries by their string key only, lexicographically, so "10" sorts before "9".
 */
package hu.mitedor.android.ui

class BuildingLevelKeyComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(o1: Map.Entry<String, Int>, o2: Map.Entry<String, Int>): Int = compareValues(o1.key, o2.key)
}
