/*
 * Fetches community users for a search text on the IO dispatcher and maps the response's users
 * array into SearchUser objects.
 */
package com.example.leoncommunity.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.net.URLEncoder

suspend fun searchUsers(
    q: String,
    ctx: Context
): List<SearchUser> = withContext(Dispatchers.IO) {
    // A blank query sends no q parameter; otherwise it is URL-encoded as UTF-8, so "a b" becomes
    // q=a+b.
    val url =
        Api.BASE + "/community/search" + (if (q.isNotBlank()) "?q=" + URLEncoder.encode(q, "UTF-8") else "")
    val response = Api.get(url, Api.token(ctx))
    // A missing users array gives an empty list.
    val arr = response.optJSONArray("users") ?: JSONArray()
    (0 until arr.length()).map { i -> Api.parseSearchUser(arr.getJSONObject(i)) }
}
