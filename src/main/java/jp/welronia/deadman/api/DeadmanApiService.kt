/*
 * Declares the server's REST endpoints as suspend functions, which Retrofit implements in
 * DeadmanApi, with Gson mapping the JSON bodies to the api data classes. Register and login take
 * no token and return an AuthResponse. Every other call puts the caller's token string in the
 * Authorization header exactly as given, so any prefix the server expects must already be part of
 * it. A non-2xx reply makes the call throw an HttpException instead of returning.
 */
package jp.welronia.deadman.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface DeadmanApiService {
  @POST("auth/register")
  suspend fun register(@Body request: RegisterRequest): AuthResponse

  @POST("auth/login")
  suspend fun login(@Body request: LoginRequest): AuthResponse

  @POST("auth/change-password")
  suspend fun changePassword(
    @Header("Authorization") token: String,
    @Body request: ChangePasswordRequest,
  ): OkResponse

  @GET("status")
  suspend fun getStatus(@Header("Authorization") token: String): StatusResponse

  @POST("keepalive")
  suspend fun keepalive(@Header("Authorization") token: String): KeepaliveResponse

  @GET("settings")
  suspend fun getSettings(@Header("Authorization") token: String): SettingsResponse

  @PUT("settings")
  suspend fun updateSettings(
    @Header("Authorization") token: String,
    @Body request: SettingsRequest,
  ): OkResponse

  @GET("recipients")
  suspend fun getRecipients(@Header("Authorization") token: String): List<Recipient>

  @POST("recipients")
  suspend fun addRecipient(
    @Header("Authorization") token: String,
    @Body request: RecipientRequest,
  ): Recipient

  /**
   * The id is substituted into the path and URL-encoded, so id "abc" sends DELETE recipients/abc
   * under the base URL.
   */
  @DELETE("recipients/{id}")
  suspend fun deleteRecipient(
    @Header("Authorization") token: String,
    @Path("id") id: String,
  ): OkResponse

  @GET("messages")
  suspend fun getMessages(@Header("Authorization") token: String): List<Message>

  @POST("messages")
  suspend fun saveMessage(
    @Header("Authorization") token: String,
    @Body request: MessageRequest,
  ): MessageResponse

  @DELETE("messages/{id}")
  suspend fun deleteMessage(
    @Header("Authorization") token: String,
    @Path("id") id: String,
  ): OkResponse

  @POST("reset-trigger")
  suspend fun resetTrigger(@Header("Authorization") token: String): OkResponse
}
