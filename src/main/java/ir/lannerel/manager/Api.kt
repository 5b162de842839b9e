/*
 * Declares the Retrofit HTTP calls. Each takes a full or relative URL and an Authorization header
 * value, and returns the raw response, so callers read the status and body themselves.
 */
package ir.lannerel.manager

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

interface Api {
    @GET suspend fun get(@Url path: String, @Header("Authorization") token: String): Response<ResponseBody>
    @POST suspend fun post(@Url path: String, @Header("Authorization") token: String, @Body body: RequestBody): Response<ResponseBody>
    @PUT suspend fun put(@Url path: String, @Header("Authorization") token: String, @Body body: RequestBody): Response<ResponseBody>
}
