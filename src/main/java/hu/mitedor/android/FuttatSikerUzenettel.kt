/*
 * Runs a suspending action and, once it finishes without throwing, returns the given success
 * message.
 */
package hu.mitedor.android

// Lefuttatja a műveletet, és siker esetén a megadott üzenetet adja vissza.
private suspend fun futtatSikerUzenettel(body: suspend () -> Unit, success: Uzenet): Uzenet {
    // If body throws, the exception propagates and success is never returned.
    body()
    return success
}
