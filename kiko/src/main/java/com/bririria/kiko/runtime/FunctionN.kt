package com.bririria.kiko.runtime

/** The shape of a [com.bririria.kiko.lua.NativeFunction] body, taken by the API's helper classes. */
internal interface FunctionN : suspend (List<Any?>) -> List<Any?>
