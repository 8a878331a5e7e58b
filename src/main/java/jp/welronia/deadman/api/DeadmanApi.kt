package jp.welronia.deadman.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Built once on first access; every caller shares this client, Retrofit instance and service.
 */
object DeadmanApi {
  private val client: OkHttpClient
  private val retrofit: Retrofit
  val service: DeadmanApiService

  init {
    // Only request lines and status codes are logged, so tokens and passwords stay out of the log.
    val interceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
    this.client = OkHttpClient.Builder().addInterceptor(interceptor).build()
    // Paths in DeadmanApiService are relative and resolve under this base URL, which Retrofit
    // requires to end with a slash. The system property deadman.api.url points it elsewhere.
    this.retrofit =
      Retrofit.Builder()
        .baseUrl(System.getProperty("deadman.api.url", "https://api.service.example/"))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    this.service = retrofit.create(DeadmanApiService::class.java)
  }
}
