/*
 * Fetches a user's media gallery, uploads or replaces a gallery image, and deletes a media item,
 * each by posting to a server method through the shared ApiClient and turning the reply into
 * MediaResponseHandler calls. Every reply first passes the same check: a non-empty error list
 * becomes onFailure with the message texts, and a transport failure becomes onFailure with Base's
 * generic error list. Past that check each method reads its own part of the reply: the gallery
 * reads data.media_count and data.media into Media objects, the upload passes on the server's
 * success texts, and the delete checks data.status. Parse failures inside the try blocks are
 * logged under MEDIA_API and replaced by empty or zero values.
 */
package pl.velvotro.datingpro.modules.media.api;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.datingpro.modules.media.R;
import pl.velvotro.datingpro.modules.media.handlers.MediaResponseHandler;
import pl.velvotro.datingpro.modules.media.models.GalleryImage;
import pl.velvotro.datingpro.modules.media.models.Media;
import pl.velvotro.datingpro.modules.users.models.User;

public class MediaApiClient {

    /**
     * Created on the first call to getInstance; the class has no instance fields, so all callers
     * share one stateless object.
     */
    private static MediaApiClient instance;
    private static final String getListMethod = "media/get_list";
    private static final String saveImageMethod = "media/save_image";
    private static final String deleteImageMethod = "media/delete_media";

    /**
     * Page requested by the overloads that take no page argument.
     */
    private static final int pageDefault = 1;

    /**
     * Log tag for every parse failure in this class.
     */
    private static final String ERROR_API_GID = "MEDIA_API";

    public static synchronized MediaApiClient getInstance() {
        if (instance == null) {
            instance = new MediaApiClient();
        }
        return instance;
    }

    /**
     * Each overload narrows to the int-id form: a User contributes only its id, and a missing page
     * becomes pageDefault.
     */
    public void getUserGallery(final User user, final MediaResponseHandler handler) {
        getUserGallery(user, pageDefault, handler);
    }

    public void getUserGallery(final User user, int page, final MediaResponseHandler handler) {
        getUserGallery(user.getId(), page, handler);
    }

    public void getUserGallery(final int userId, final MediaResponseHandler handler) {
        getUserGallery(userId, pageDefault, handler);
    }

    /**
     * Requests one page of the user's gallery, newest first by date_add, with get_likes set, and
     * delivers results through both Media[] overloads of onSuccess, so a handler may override
     * either one.
     */
    public void getUserGallery(final int userId, int page, final MediaResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("page", page);
        params.put("param", "all");
        params.put("order", "date_add");
        params.put("direction", "desc");
        params.put("gallery_name", "mediagallery");
        params.put("album_id", 0);
        params.put("place", "user_gallery");
        params.put("get_likes", true);

        ApiClient.getInstance().post(getListMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                if (!error.isEmpty()) {
                    ArrayList<String> errors = new ArrayList<String>();
                    for (ApiMessage e : error) {
                        errors.add(e.getText());
                    }

                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else {
                    // A reply with no data key is treated as an empty gallery, not as a failure.
                    if (response.containsKey("data")) {
                        Map<String, Object> data = null;
                        try {
                            // The cast checks only that the value is a Map; anything else throws
                            // ClassCastException, which is logged, and data then falls back to an
                            // empty map that fails the media_count check below.
                            data = (Map<String, Object>) response.get("data");
                        } catch (Exception e) {
                            Log.e(ERROR_API_GID, e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                        }
                        if (data == null) {
                            data = new LinkedTreeMap<String, Object>();
                        }

                        // After a clean error list, this is the one gallery case reported as
                        // failure, since without media_count the reply cannot be read.
                        if (!data.containsKey("media_count")) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            int count = 0;
                            try {
                                // Parsed as a double and truncated, so both "3" and a JSON number
                                // (which arrives as 3.0) give 3. A value that does not parse is
                                // logged and leaves count at 0. The gallery is then reported as
                                // empty.
                                count = (int) Double.parseDouble(String.valueOf(data.get("media_count")));
                            } catch (Exception e) {
                                Log.e(ERROR_API_GID, e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                            }

                            // Zero skips reading data.media entirely, even if the server sent
                            // items.
                            if (count == 0) {
                                handler.onSuccess(new Media[0]);
                                handler.onSuccess(new Media[0], 0);
                            } else {
                                ArrayList<Map<String, Object>> mediaData = null;
                                if (data.containsKey("media")) {
                                    try {
                                        // As with data, only the ArrayList type is checked; a
                                        // missing or non-list value leaves an empty list, so the
                                        // handler gets an empty array paired with the nonzero
                                        // count.
                                        mediaData = (ArrayList<Map<String, Object>>)data.get("media");
                                    } catch (Exception e) {
                                        Log.e(ERROR_API_GID, e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                                    }
                                }
                                if (mediaData == null) {
                                    mediaData = new ArrayList<Map<String, Object>>();
                                }

                                ArrayList<Media> media = new ArrayList<Media>();
                                // Items that Media.load rejects with an exception are logged and
                                // dropped, so the array can be shorter than count; for example
                                // count 5 with one bad item gives four Media and still passes 5.
                                for (Map<String, Object> itemData : mediaData) {
                                    try {
                                        media.add(new Media().load(itemData));
                                    } catch (Exception e) {
                                        Log.e(ERROR_API_GID, e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                                    }
                                }

                                mediaData.clear();
                                handler.onSuccess(media.toArray(new Media[media.size()]));
                                handler.onSuccess(media.toArray(new Media[media.size()]), count);
                                // Each array handed over above was filled by its own toArray call,
                                // so clearing media here leaves both intact.
                                media.clear();
                            }
                        }
                    } else {
                        handler.onSuccess(new Media[0]);
                        handler.onSuccess(new Media[0], 0);
                    }
                }
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                // A transport failure ignores the reply and its messages and passes Base's generic
                // error list.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }

    /**
     * Sends the bitmap as a PNG file part named multiUpload.png together with the image's
     * permissions and description, and reports results through the String[] overloads of the
     * handler.
     */
    public void saveImage(GalleryImage image, final MediaResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("permissions", image.getPermissions());
        params.put("description", image.getDescription());
        params.put("multiUpload", Media.asByteArray(image.getBitmap(), Bitmap.CompressFormat.PNG), "multiUpload.png", "image/png");

        String saveMethod = saveImageMethod;
        // An id above 0 is added to the path, e.g. id 42 posts to media/save_image/42; 0 or a
        // negative id posts to media/save_image itself.
        if (image.getId() > 0) {
            saveMethod = saveMethod + "/" + image.getId();
        }

        ApiClient.getInstance().post(saveMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                if (!error.isEmpty()) {
                    // A single "form_error" whose text parses to 0 counts as success with no
                    // messages. The && order means the text is parsed only when the name matches
                    // and the text is a number, so an ordinary message is a failure.
                    // Any other set of errors is reported as a failure.
                    if (error.size() == 1 && error.get(0).getName().equals("form_error") && error.get(0).getText().matches("-?\\d+(\\.\\d+)?") && ((int) Double.parseDouble(error.get(0).getText())) == 0) {
                        handler.onSuccess(new String[0]);
                    } else {
                        ArrayList<String> errors = new ArrayList<String>();
                        for (ApiMessage e : error) {
                            errors.add(e.getText());
                        }

                        handler.onFailure(errors.toArray(new String[errors.size()]));
                        errors.clear();
                    }
                } else {
                    // With no errors, the server's success texts are passed on in order; an empty
                    // success list still calls onSuccess, with an empty array.
                    ArrayList<String> messages = new ArrayList<String>();
                    for (ApiMessage message : success) {
                        messages.add(message.getText());
                    }

                    handler.onSuccess(messages.toArray(new String[messages.size()]));
                    messages.clear();
                }
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }

    /**
     * Posts the media id for deletion; only a reply whose data.status parses to 1 counts as
     * success.
     */
    public void deleteImage(Media media, final MediaResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", media.getId());

        ApiClient.getInstance().post(deleteImageMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                if (!error.isEmpty()) {
                    ArrayList<String> errors = new ArrayList<String>();
                    for (ApiMessage e : error) {
                        errors.add(e.getText());
                    }

                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else {
                    // Success must be confirmed by data.status, so a reply with no data, data that
                    // is not a map, or a map without status all end in onFailure with the generic
                    // list.
                    if (!response.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<String, Object> data = null;
                        try {
                            data = (Map<String, Object>) response.get("data");
                        } catch (Exception e) {
                            Log.e(ERROR_API_GID, e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                        }
                        if (data == null) {
                            data = new LinkedTreeMap<String, Object>();
                        }

                        if (!data.containsKey("status")) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            int status = 0;
                            try {
                                // Parsed through double so 1, "1" and 1.0 all give 1; a value like
                                // 1.9 truncates to 1 as well, and an unparseable value stays 0 and
                                // fails.
                                status = (int) Double.parseDouble(String.valueOf(data.get("status")));
                            } catch (Exception e) {
                                Log.e(ERROR_API_GID, e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                            }

                            // Any other status, such as 0 or 2, is a failure with the generic list
                            // rather than the server's messages.
                            if (status == 1) {
                                ArrayList<String> messages = new ArrayList<String>();
                                // Server success texts take priority; when there are none, the
                                // handler gets the app's localized delete-success string, so it
                                // always receives at least one message.
                                if (success.size() > 0) {
                                    for (ApiMessage message : success) {
                                        messages.add(message.getText());
                                    }
                                } else {
                                    messages.add(Base.getInstance().getString(R.string.success_delete_photo));
                                }
                                handler.onSuccess(messages.toArray(new String[messages.size()]));
                                messages.clear();
                            } else {
                                handler.onFailure(Base.getApiError());
                            }
                        }
                    }
                }
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }

}
