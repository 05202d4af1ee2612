package com.bytedance.retrofit2.http

// Stand-ins for the game SDK host's network annotations, read at run time by its IRetrofit.

/** A GET request to this path, relative to the base URL. */
@Target(AnnotationTarget.FUNCTION)
annotation class GET(val value: String)

/** A POST request to this path, relative to the base URL. */
@Target(AnnotationTarget.FUNCTION)
annotation class POST(val value: String)

/** A query parameter; a null value is left out. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Query(val value: String)

/** The request body, sent as JSON. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Body

/** When true, the host's common parameters are added to the query. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class AddCommonParam
