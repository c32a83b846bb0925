/*
 * Pairs a one-argument function with its argument so invoke() can call it later.
 */
package calsalia.kreved.skrwt.skrwt

import kotlin.reflect.KFunction1

data class BoundMethod<T>(val func: KFunction1<T, Unit>, val obj: T) {
    fun invoke() {
        func(obj)
    }
}
