/*
 * Extension helpers that pair a one-argument function with its receiver, so a view click calls
 * that function on that object.
 */
package calsalia.kreved.skrwt.skrwt

import android.view.View
import kotlin.reflect.KFunction1

fun <T> T.boundMethod(method: KFunction1<T, Unit>) = BoundMethod(method, this)
fun <T> View.setOnClickListener(bmethod: BoundMethod<T>) = setOnClickListener { bmethod.invoke() }
fun <T> View.setOnClickListener(kFunction1: KFunction1<T, Unit>, obj: T) = setOnClickListener { kFunction1(obj) }
