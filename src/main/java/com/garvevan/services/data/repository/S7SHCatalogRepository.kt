/*
 * Fetches catalog categories and services from the API, parses the JSON on the Default dispatcher,
 * and keeps category listings and single services in in-memory caches partitioned by the current
 * session key. Methods that cache take tickets from begin(session) before their request and then
 * check that the session key is unchanged before caching and again before returning. A changed
 * session surfaces as CancellationException. categoryServices falls back to the list endpoints on
 * 404 or 400, and categoryPage retries once with a smaller page size when the server rejects
 * per_page.
 */
package com.garvevan.services.data.repository

import android.content.Context
import android.net.Uri
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.core.network.S7SHApiException
import com.garvevan.services.core.security.SecureTokenStore
import com.garvevan.services.data.remote.S7SHApiParsers
import com.garvevan.services.data.remote.S7SHCategoryServices
import com.garvevan.services.data.remote.S7SHRemoteCategory
import com.garvevan.services.data.remote.S7SHRemoteService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class S7SHCatalogRepository(
    context: Context,
    private val api: S7SHApiClient = S7SHApiClient(context.applicationContext)
) {
    private val sessions = SecureTokenStore(context.applicationContext)

    /**
     * The session storage key is the partition key for every cache read and write, so entries
     * fetched under one session are looked up only under that key.
     */
    private fun identity(): String = sessions.sessionStorageKey()

    /**
     * Slugs are trimmed here as in the fetch methods, so " plumbing " and "plumbing" hit the same
     * entry; a miss gives null.
     */
    fun cachedCategoryServices(slug: String): S7SHCategoryServices? =
        categoryCache.get(identity(), slug.trim())

    fun cachedService(slug: String): S7SHRemoteService? =
        serviceCache.get(identity(), slug.trim())

    /**
     * Throwing CancellationException lets coroutine callers treat a session switch as cancellation
     * rather than as an ordinary failure.
     */
    private fun requireSameSession(session: String) {
        if (session != identity()) {
            throw CancellationException("Catalog session changed")
        }
    }

    suspend fun categories(): List<S7SHRemoteCategory> {
        // Requests are authenticated only when a session exists.
        val response = api.get("catalog/categories", authenticated = api.hasSession())
        return withContext(Dispatchers.Default) {
            S7SHApiParsers.categories(response.optJSONArray("data"))
        }
    }

    suspend fun services(categoryId: Long? = null, categorySlug: String? = null): List<S7SHRemoteService> {
        val response = api.get(
            "catalog/services",
            query = mapOf("category_id" to categoryId?.toString(), "category_slug" to categorySlug),
            authenticated = api.hasSession()
        )
        return withContext(Dispatchers.Default) {
            S7SHApiParsers.services(response.optJSONArray("data"))
        }
    }

    suspend fun categoryServices(categorySlug: String): S7SHCategoryServices {
        val requested = categorySlug.trim()
        val session = identity()
        // Tickets are taken before the request starts, and put later receives these tickets rather
        // than the session key.
        val categoryTicket = categoryCache.begin(session)
        val serviceTicket = serviceCache.begin(session)
        val result = try {
            val response = api.get("catalog/categories/${Uri.encode(requested)}/services", authenticated = api.hasSession())
            withContext(Dispatchers.Default) {
                val data = response.getJSONObject("data")
                S7SHCategoryServices(
                    category = S7SHApiParsers.category(data.getJSONObject("category")),
                    services = S7SHApiParsers.services(data.optJSONArray("services"))
                )
            }
        } catch (exception: S7SHApiException) {
            // Only 404 and 400 trigger the fallback; any other status propagates unchanged.
            if (exception.statusCode != 404 && exception.statusCode != 400) {
                throw exception
            }
            // The fallback needs an exact slug match in the full category list; with no match, the
            // original API error is rethrown.
            val category = categories().firstOrNull { it.slug == requested }
                ?: throw exception
            S7SHCategoryServices(category, services(categorySlug = requested))
        }
        // Checked after the network work so a result fetched under an earlier session is not
        // cached.
        requireSameSession(session)
        withContext(Dispatchers.Default) {
            categoryCache.put(categoryTicket, requested, result)
            // Services are written last to first, so the first service in the list is the last one
            // put.
            result.services.asReversed().forEach { service ->
                serviceCache.put(serviceTicket, service.slug, service)
            }
        }
        // Checked again because the session may change while the cache writes run.
        requireSameSession(session)
        return result
    }

    suspend fun categoryPage(
        categorySlug: String,
        query: String,
        cursor: String?
    ): S7SHCategoryServices {
        val session = identity()
        val serviceTicket = serviceCache.begin(session)
        val response = try {
            fetchPage(categorySlug, query, cursor, "15")
        } catch (error: S7SHApiException) {
            // Retry with a smaller page size when the server rejects per_page.
            if (error.statusCode != 422 || !error.fieldErrors.containsKey("per_page")) {
                throw error
            }
            // Avoids spending a second request when the session already changed.
            requireSameSession(session)
            fetchPage(categorySlug, query, cursor, "12")
        }
        val result = withContext(Dispatchers.Default) {
            val data = response.getJSONObject("data")
            // A response without a pagination object fails with IllegalStateException instead of
            // being parsed as a single page.
            val pagination = data.optJSONObject("pagination")
                ?: error("Category paging requires the server update")
            S7SHCategoryServices(
                category = S7SHApiParsers.category(data.getJSONObject("category")),
                services = S7SHApiParsers.services(data.optJSONArray("services")),
                nextCursor = pagination.optString("next_cursor")
                    .takeUnless { it.isBlank() || it == "null" },
                total = pagination.getInt("total")
            )
        }
        requireSameSession(session)
        result.services.asReversed().forEach { service ->
            serviceCache.put(serviceTicket, service.slug, service)
        }
        requireSameSession(session)
        return result
    }

    /**
     * The page size is sent as a string, and the query text is trimmed before sending.
     */
    private suspend fun fetchPage(
        categorySlug: String,
        query: String,
        cursor: String?,
        perPage: String
    ): JSONObject = api.get(
        "catalog/categories/${Uri.encode(categorySlug.trim())}/services",
        query = mapOf(
            "per_page" to perPage,
            "q" to query.trim(),
            "cursor" to cursor
        ),
        authenticated = api.hasSession()
    )

    suspend fun service(serviceSlug: String): S7SHRemoteService {
        val requested = serviceSlug.trim()
        val session = identity()
        val ticket = serviceCache.begin(session)
        val response = api.get("catalog/services/${Uri.encode(requested)}", authenticated = api.hasSession())
        val service = withContext(Dispatchers.Default) {
            S7SHApiParsers.service(response.getJSONObject("data"))
        }
        requireSameSession(session)
        // The entry is stored under the trimmed requested slug, which is the key that
        // cachedService looks up.
        serviceCache.put(ticket, requested, service)
        return service
    }

    suspend fun search(query: String): List<S7SHRemoteService> {
        // Queries under two characters after trimming, such as " a ", return an empty list with no
        // request.
        if (query.trim().length < 2) return emptyList()
        val response = api.get("catalog/search", query = mapOf("q" to query.trim()), authenticated = api.hasSession())
        return withContext(Dispatchers.Default) {
            S7SHApiParsers.services(response.optJSONArray("data"))
        }
    }

    private companion object {
        /**
         * The caches live in the companion object, so all repository instances share them. The
         * second argument is the lifetime in nanoseconds: 20 seconds.
         */
        val categoryCache = SessionMemoryCache<S7SHCategoryServices>(4, 20_000_000_000L)
        val serviceCache = SessionMemoryCache<S7SHRemoteService>(80, 20_000_000_000L)
    }
}
