/*
 * Retrofit interface to a REST image API, turned into a working client through Retrofit's create.
 * Listing calls return WallPaperList pages and take a next_cursor query; callers pass back the
 * cursor from the previous response to get the following page. The detail call and the update call
 * each return a WallpaperDetail for one public id. Search sends its filters as a request body
 * instead of query parameters.
 */
package com.prinero.chromecastwallpaper.services;

import com.prinero.chromecastwallpaper.model.WallpaperDetail;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WallPaperManager {

    @GET("/v1_1/YOUR_CLOUD_NAME/resources/image")
    Call<WallPaperList> getAllWallList(
            @Query("next_cursor") String cursor
    );

    @GET("/v1_1/YOUR_CLOUD_NAME/resources/image/tags/{tag}")
    Call<WallPaperList> getAllWallListByTag(
            @Path("tag") String tag,
            @Query("next_cursor") String cursor
    );

    @GET("/v1_1/YOUR_CLOUD_NAME/resources/image/upload/{public_id}")
    Call<WallpaperDetail> getWallPaperDetail(
            @Path("public_id") String public_id
    );

    /**
     * Posts the context string as a form field to the same path that the detail GET reads, and
     * returns the image's detail.
     */
    @FormUrlEncoded
    @Headers("Content-type: application/x-www-form-urlencoded")
    @POST("/v1_1/YOUR_CLOUD_NAME/resources/image/upload/{public_id}")
    Call<WallpaperDetail> updateCount(
            @Path("public_id") String public_id,
            @Field("context") String context
    );

    /**
     * The key=count query is fixed in the path, so only the cursor changes between calls.
     */
    @GET("/v1_1/YOUR_CLOUD_NAME/resources/image/context?key=count")
    Call<WallPaperList> getTrendingWallList(
            @Query("next_cursor") String cursor
    );

    /**
     * The filter map is sent as the request body, and the header declares that body as JSON.
     */
    @Headers("Content-type: application/json")
    @POST("/v1_1/YOUR_CLOUD_NAME/resources/search")
    Call<WallPaperList> getAllWallListSearch(
            @Body HashMap<String, Object> filters
    );


}
