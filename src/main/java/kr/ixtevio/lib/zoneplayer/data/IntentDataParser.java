package kr.ixtevio.lib.zoneplayer.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadInterface;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a deep-link intent, or an info-url request, into play data or download requests. Every
 * failure returns null. When a listener is set, it also gets onParseMessage with an error code and
 * a text.
 */
public class IntentDataParser implements IntentDataDefine,
        DownloadInterface
{
    private Context context;
    private Intent intent;
    private IntentDataParserListener listener;

    /**
     * Leaves both intent and listener null. parseIntentData then only returns null, and every
     * failure stays silent.
     */
    public IntentDataParser(Context context)
    {
        this.context = context;
    }

    public IntentDataParser(Context context, Intent intent)
    {
        this.context = context;
        this.intent = intent;
    }

    public IntentDataParser(Context context, Intent intent,
                            IntentDataParserListener listener)
    {
        this(context, intent);
        this.listener = listener;
    }

    /**
     * 인텐트 데이터 파싱. 플레이와 다운로드데이터를 각각 파싱하여 오브젝트로 리턴
     */
    public Object parseIntentData()
    {
        // Returns a ZonePlayerData for the player and download-play hosts, and an
        // ArrayList<ZoneDownloadReqData> for the download host, so callers must check the type. A
        // null context returns null without notifying the listener.
        if(context == null)
        {
            return null;
        }

        Uri uri = getUriFromIntent();

        if(uri != null)
        {
            // The host alone picks the parser; the three expected hosts come from string
            // resources.
            if(StringUtil.equals(uri.getHost(), context.getString(R.string.host_player)))
            {
                return parsePlayData(uri);
            }
            else if(StringUtil.equals(uri.getHost(), context.getString(R.string.host_download)))
            {
                return parseDownloadData(uri);
            }
            else if(StringUtil.equals(uri.getHost(), context.getString(R.string.host_download_play)))
            {
                return parseDownloadPlayData(uri);
            }
            else
            {
                // Only an unknown host is reported. An intent with no URI falls through to the
                // silent null below.
                if (listener != null)
                {
                    listener.onParseMessage(ERROR_INTENT, "no intent uri");
                }

                return null;
            }
        }
        return null;
    }

    private Uri getUriFromIntent()
    {
        // Reports "no intent" when the parser was built without one, for example through the
        // one-argument constructor.
        if(intent != null)
        {
            return intent.getData();
        }
        else
        {
            if(listener != null)
            {
                listener.onParseMessage(ERROR_INTENT, "no intent");
            }

            return null;
        }
    }

    /**
     * 웹에서 받은 인텐트 데이터 파싱
     */
    private ZonePlayerData parsePlayData(Uri uri)
    {
        // Fetches play info from the info-url carried in the link. It requires site-id and
        // user-id, and outside wbi mode also mrls and play-title. The optional lms and drm fields
        // default to "".
        if(uri == null)
        {
            return null;
        }

        ZonePlayerData playData = new ZonePlayerData();
        String infoUrl = uri.getQueryParameter("info-url");
        String data;

        String response;

        JSONObject json = null;
        String code = null;

        if(StringUtil.isBlank(infoUrl))
        {
            if(listener != null)
            {
                listener.onParseMessage(ERROR_INFO_URL, "No info url");
            }

            return null;
        }

        // This may be null when the link has no data parameter, and it is still sent as the data
        // value.
        data = uri.getQueryParameter("data");

        HashMap<String, String> postData = new HashMap<>();
        postData.put("data", data);
        // Every info request carries the same device fields, built the same way on all three fetch
        // paths.
        postData.put("device-id", Lib.getDeviceUUID(context));
        postData.put("device-model", Lib.getModelName());
        postData.put("device-os", "Android");
        postData.put("os-version", Lib.getOsName());
        postData.put("app-version", Lib.getAppVersionName(context));

        // This path calls HttpUrlUtil on every API level, unlike the download and request paths.
        // The response is used right after the call, so the calling thread waits for the whole
        // request.
        OkHttpResponse responseResult = HttpUrlUtil.with().get2(infoUrl, null, postData);
        if(responseResult != null && responseResult.getHttpResponseBody() != null)
        {
            // The body bytes are decoded with the platform default charset, which is UTF-8 on
            // Android.
            response = new String(responseResult.getHttpResponseBody());
        }else
        {
            response = null;
        }

        if(StringUtil.isBlank(response))
        {
            if(listener != null)
            {
                listener.onParseMessage(ERROR_INFO_URL, "No info url response");
            }

            return null;
        }

        try
        {
            json = new JSONObject(response);
        }catch(JSONException e1)
        {
            if(listener != null)
            {
                // Unparsable bodies are reported as the raw response text.
                listener.onParseMessage(ERROR_INFO_URL, response);
            }

            return null;
        }

        try
        {
            if(json.has("code"))
            {
                code = json.getString("code");
            }

            // The code is compared as text, and getString turns a numeric 0 into "0", so both
            // "code":0 and "code":"0" stop here. A missing code or any other value goes on to
            // parsing. The refusal is reported with code 1 and the server's message, or with
            // toast_no_service when the server gives none.
            if(StringUtil.equals("0", code))
            {
                String message;
                if(json.has("message"))
                {
                    message = json.getString("message");
                }else
                {
                    message = context.getString(R.string.toast_no_service);
                }

                if(listener != null)
                {
                    listener.onParseMessage(1, message);
                }

                return null;
            }

            // Fetch problems use ERROR_INFO_URL. Missing fields use ERROR_DATA.
            if(json.has("site-id"))
            {
                playData.siteID = json.getString("site-id");
            }else
            {
                if(listener != null)
                {
                    listener.onParseMessage(ERROR_DATA, "no site id");
                }

                return null;
            }

            if(json.has("user-id"))
            {
                playData.userID = json.getString("user-id");
            }else
            {
                if(listener != null)
                {
                    listener.onParseMessage(ERROR_DATA, "no user id");
                }

                return null;
            }

            if(json.has("lms-url"))
            {
                playData.lmsURL = json.getString("lms-url");
            }else
            {
                playData.lmsURL = "";
            }

            if(json.has("lms-time"))
            {
                playData.lmsTime = json.getString("lms-time");
            }else
            {
                playData.lmsTime = "";
            }

            if(json.has("drm-url"))
            {
                playData.drmURL = json.getString("drm-url");
            }else
            {
                playData.drmURL = "";
            }

            if(json.has("drm-time"))
            {
                playData.drmTime = json.getString("drm-time");
            }else
            {
                playData.drmTime = "";
            }

            // The presence of the wbi key alone picks the mode, even when the array is empty. In
            // wbi mode, mrls, play-title, subtitles, bookmarks, progress-time and ext-info are not
            // read, and no title is required.
            if(json.has("wbi"))
            {
                playData.isWbi = true;

                JSONArray jsonArray = json.getJSONArray("wbi");
                Wbi wbi;
                JSONObject wbiObject;

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    // Every element must be an object. Otherwise getJSONObject throws, and the
                    // catch below drops the whole result, not just this entry.
                    wbiObject = jsonArray.getJSONObject(i);
                    wbi = new Wbi();

                    if (wbiObject.has("id"))
                    {
                        wbi.id = wbiObject.getString("id");
                    }

                    if (wbiObject.has("url"))
                    {
                        wbi.url = wbiObject.getString("url");
                    }

                    if (wbiObject.has("title"))
                    {
                        wbi.title = wbiObject.getString("title");
                    }

                    if (wbiObject.has("ext-info"))
                    {
                        wbi.extInfo = wbiObject.getString("ext-info");
                    }

                    playData.arrayListWbi.add(wbi);
                }

                // Here the index is stored as text and left unset when absent.
                // parseDownloadReqData stores it as an int.
                if(json.has("wbi-start-index"))
                {
                    playData.wbiStartIndex = json.getString("wbi-start-index");
                }

                if(json.has("play-cur-time"))
                {
                    playData.playCurTime = json.getString("play-cur-time");
                }else
                {
                    playData.playCurTime = "";
                }
            }else
            {
                playData.isWbi = false;

                // Only a missing mrls key fails; an empty array is accepted and gives no entries.
                if(json.has("mrls"))
                {
                    JSONArray jsonArray = json.getJSONArray("mrls");
                    MrlData mrlData;
                    JSONObject mrlObject;

                    for(int i = 0; i < jsonArray.length(); i++)
                    {
                        mrlObject = jsonArray.getJSONObject(i);
                        mrlData = new MrlData();

                        if(mrlObject.has("url"))
                        {
                            mrlData.url = mrlObject.getString("url");
                        }

                        if(mrlObject.has("title"))
                        {
                            mrlData.title = mrlObject.getString("title");
                        }

                        playData.arrayListMrl.add(mrlData);
                    }

                    if(json.has("prev-data"))
                    {
                        playData.prevData = json.getString("prev-data");
                    }

                    if(json.has("next-data"))
                    {
                        playData.nextData = json.getString("next-data");
                    }

                }else
                {
                    if(listener != null)
                    {
                        listener.onParseMessage(ERROR_DATA, "no mrl");
                    }

                    return null;
                }

                if(json.has("play-title"))
                {
                    playData.playTitle = json.getString("play-title");
                }else
                {
                    if(listener != null)
                    {
                        listener.onParseMessage(ERROR_DATA, "no title");
                    }

                    return null;
                }

                if(json.has("subtitles-list"))
                {
                    JSONArray jsonArray = json.getJSONArray("subtitles-list");
                    JSONObject subtitlesObject;
                    SubtitlesData subtitlesData;

                    for(int i = 0; i < jsonArray.length(); i++)
                    {
                        subtitlesObject = jsonArray.getJSONObject(i);

                        subtitlesData = new SubtitlesData();
                        // Each subtitle's ID is its position in the array.
                        subtitlesData.subtitlesID = i;

                        if (subtitlesObject.has("subtitles-title"))
                        {
                            subtitlesData.subtitlesTitle = subtitlesObject.getString("subtitles-title");
                        }

                        if (subtitlesObject.has("subtitles-url"))
                        {
                            subtitlesData.subtitlesURL = subtitlesObject.getString("subtitles-url");
                        }

                        if (subtitlesObject.has("subtitles-charset"))
                        {
                            subtitlesData.subtitlesCharSet = subtitlesObject.getString("subtitles-charset");
                        }

                        playData.arrayListSubtitles.add(subtitlesData);
                    }
                }

                // play-cur-time is read in both modes, so the wbi branch above sets it too.
                if(json.has("play-cur-time"))
                {
                    playData.playCurTime = json.getString("play-cur-time");
                }else
                {
                    playData.playCurTime = "";
                }

                if(json.has("progress-time"))
                {
                    playData.progressTime = json.getString("progress-time");
                }else
                {
                    playData.progressTime = "";
                }

                if(json.has("bookmark-list"))
                {
                    // The list is read as a string and then parsed again. Because getString turns
                    // an array into its JSON text, both [{"title":"a","time":"10"}] and the string
                    // "[{\"title\":\"a\",\"time\":\"10\"}]" give one bookmark.
                    JSONArray jsonArray = new JSONArray(json.getString("bookmark-list"));
                    BookmarkData bookmarkData;
                    JSONObject bookmarkObject;

                    for(int i = 0; i < jsonArray.length(); i++)
                    {
                        bookmarkObject = jsonArray.getJSONObject(i);
                        bookmarkData = new BookmarkData();
                        // Each bookmark's index is its position in the list.
                        bookmarkData.index = i;

                        if (bookmarkObject.has("title"))
                        {
                            bookmarkData.title = bookmarkObject.getString("title");
                        }

                        if (bookmarkObject.has("time"))
                        {
                            bookmarkData.startTime = bookmarkObject.getString("time");
                        }

                        playData.arrayListBookmark.add(bookmarkData);
                    }
                }

                if(json.has("ext-info"))
                {
                    playData.extInfo = json.getString("ext-info");
                }else
                {
                    playData.extInfo = "";
                }
            }
        }catch(JSONException e)
        {
            if(listener != null)
            {
                listener.onParseMessage(ERROR_DATA, e.getMessage());
            }

            return null;
        }

        return playData;
    }

    /**
     * 다운로드 데이터 파싱. 다중 컨텐츠도 처리.
     */
    private ArrayList<ZoneDownloadReqData> parseDownloadData(Uri uri)
    {
        // Returns one request per content item. The top-level site-id, user-id and site-name are
        // copied into each one, and all three are required.
        if(uri == null)
        {
            return null;
        }

        String infoUrl = uri.getQueryParameter("info-url");
        String data;
        String response = null;

        JSONObject json = null;
        String code = null;

        if(StringUtil.isBlank(infoUrl))
        {
            if(listener != null)
            {
                listener.onParseMessage(ERROR_INFO_URL, "No info url");
            }

            return null;
        }

        data = uri.getQueryParameter("data");

        HashMap<String, String> postData = new HashMap<>();
        postData.put("data", data);
        postData.put("device-id", Lib.getDeviceUUID(context));
        postData.put("device-model", Lib.getModelName());
        postData.put("device-os", "Android");
        postData.put("os-version", Lib.getOsName());
        postData.put("app-version", Lib.getAppVersionName(context));

        // API 22 and below go through HttpUrlUtil, newer levels through HttpUtil. Both return an
        // OkHttpResponse, and the handling after the branch is the same.
        if(Build.VERSION.SDK_INT <= 22)
        {
            OkHttpResponse responseResult = HttpUrlUtil.with().get2(infoUrl, null, postData);
            if(responseResult != null && responseResult.getHttpResponseBody() != null)
            {
                response = new String(responseResult.getHttpResponseBody());
            }
        }
        else
        {
            OkHttpResponse responseResult = HttpUtil.with().get2(infoUrl, null, postData);
            if(responseResult != null && responseResult.getHttpResponseBody() != null)
            {
                response = new String(responseResult.getHttpResponseBody());
            }
        }
        if(StringUtil.isBlank(response))
        {
            if(listener != null)
            {
                listener.onParseMessage(ERROR_INFO_URL, "No info url response");
            }

            return null;
        }

        // The list is created before parsing, but it is returned only after the whole contents
        // loop finishes.
        ArrayList<ZoneDownloadReqData> reqDataArrayList = new ArrayList<>();
        try
        {
            json = new JSONObject(response);
        }catch(JSONException e1)
        {
            if(listener != null)
            {
                listener.onParseMessage(ERROR_INFO_URL, response);
            }

            return null;
        }

        try
        {
            String siteID;
            String userID;
            String siteName;
            JSONArray contentArray = null;

            if(json.has("code"))
            {
                code = json.getString("code");
            }

            if(StringUtil.equals("0", code))
            {
                String message;
                if(json.has("message"))
                {
                    message = json.getString("message");
                }else
                {
                    message = context.getString(R.string.toast_no_service);
                }

                if(listener != null)
                {
                    listener.onParseMessage(1, message);
                }

                return null;
            }

            if(json.has("site-id"))
            {
                siteID = json.getString("site-id");
            }else
            {
                if(listener != null)
                {
                    // Missing top-level fields on this path are reported with code 0, while the
                    // per-item checks use ERROR_DATA.
                    listener.onParseMessage(0, "no site id");
                }

                return null;
            }

            if(json.has("user-id"))
            {
                userID = json.getString("user-id");
            }else
            {
                if(listener != null)
                {
                    listener.onParseMessage(0, "no user id");
                }

                return null;
            }

            if(json.has("site-name"))
            {
                siteName = json.getString("site-name");
            }else
            {
                if(listener != null)
                {
                    listener.onParseMessage(0, "no site name");
                }

                return null;
            }

            // contents must be an array. A value of another type throws and is caught below, while
            // a missing key reports "no contents".
            if(json.has("contents"))
            {
                contentArray = json.getJSONArray("contents");
            }

            if(contentArray != null)
            {
                for(int i = 0; i < contentArray.length(); i++)
                {
                    // An item that fails its own checks is left out, and parseDownloadReqData has
                    // already reported it. So the listener can receive errors while the list still
                    // comes back non-null. An empty contents array gives an empty list. A
                    // non-object element throws and drops the whole list.
                    ZoneDownloadReqData reqData = parseDownloadReqData(siteID, userID, siteName, contentArray.getJSONObject(i));
                    if(reqData != null)
                    {
                        reqDataArrayList.add(reqData);
                    }
                }
            }else
            {
                if(listener != null)
                {
                    listener.onParseMessage(0, "no contents");
                }

                return null;
            }

        }catch(JSONException e)
        {
            if(listener != null)
            {
                listener.onParseMessage(0, e.getMessage());
            }

            return null;
        }

        return reqDataArrayList;
    }

    /**
     * 다운로드 데이터 파싱
     */
    private ZoneDownloadReqData parseDownloadReqData(String siteID, String userID, String siteName,
                                                     JSONObject jsonObject)
    {
        // Builds one download request. course-id, course-name, lecture-id and lecture-name are
        // required, and so is file-name outside wbi mode. Any failure returns null, so the caller
        // leaves the item out.
        if(jsonObject == null)
        {
            return null;
        }

        ZoneDownloadReqData reqData = new ZoneDownloadReqData();

        try
        {
            reqData.siteID = siteID;
            reqData.userID = userID;
            reqData.siteName = siteName;

            String reqDataStr = jsonObject.toString();
            // This must stay before the decode, because its output is exactly what URLDecoder
            // receives.
            reqDataStr = StringUtil.replaceChars(reqDataStr, "% ", "%25");

            try
            {
                // The whole item is turned back into text and URL-decoded in one pass, so encoded
                // values anywhere inside it come out plain. URLDecoder also turns every '+' into a
                // space, so "a+b" in any field becomes "a b". If decoding throws, or the decoded
                // text is no longer valid JSON (a value that held %22 now ends its string early),
                // the undecoded text is parsed instead.
                jsonObject = new JSONObject(URLDecoder.decode(reqDataStr, "UTF-8"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                jsonObject = new JSONObject(reqDataStr);
            }

            if (jsonObject.has("is-cert"))
            {
                try
                {
                    // A missing key falls back to 0. So does any text that is not an integer in
                    // -128..127, for example "200" or "yes".
                    reqData.isCert = Byte.parseByte(jsonObject.getString("is-cert"));
                } catch (NumberFormatException | JSONException e)
                {
                    e.printStackTrace();
                    reqData.isCert = 0;
                }
            }
            else
            {
                reqData.isCert = 0;
            }

            try
            {
                if (jsonObject.has("cert-start-time")) {
                    // Both cert times keep their prior value when the key is missing or the text
                    // is not a plain integer; "1.5E9" fails Long.parseLong. A failure in one does
                    // not stop the other, since each has its own try.
                    reqData.certStartTime = Long.parseLong(jsonObject.getString("cert-start-time"));
                }
            } catch (NumberFormatException | JSONException e)
            {
                e.printStackTrace();
            }

            try
            {
                if (jsonObject.has("cert-end-time"))
                {
                    reqData.certEndTime = Long.parseLong(jsonObject.getString("cert-end-time"));
                }
            } catch (NumberFormatException | JSONException e)
            {
                e.printStackTrace();
            }

            if (jsonObject.has("course-id"))
            {
                reqData.courseID = jsonObject.getString("course-id");
            } else
            {
                if (listener != null)
                {
                    listener.onParseMessage(ERROR_DATA, "no course id");
                }

                return null;
            }

            if (jsonObject.has("course-name"))
            {
                reqData.courseName = jsonObject.getString("course-name");
            } else
            {
                if (listener != null)
                {
                    listener.onParseMessage(ERROR_DATA, "no course name");
                }

                return null;
            }

            if (jsonObject.has("course-image"))
            {
                reqData.courseImageURL = jsonObject.getString("course-image");
            } else
            {
                reqData.courseImageURL = "";
            }

            if (jsonObject.has("teacher-name"))
            {
                reqData.teacherName = jsonObject.getString("teacher-name");
            } else
            {
                reqData.teacherName = "";
            }

            if (jsonObject.has("lecture-id"))
            {
                reqData.lectureID = jsonObject.getString("lecture-id");
            } else
            {
                if (listener != null)
                {
                    listener.onParseMessage(ERROR_DATA, "no lecture id");
                }

                return null;
            }

            if (jsonObject.has("lecture-name"))
            {
                reqData.lectureName = jsonObject.getString("lecture-name");
            } else
            {
                if (listener != null)
                {
                    listener.onParseMessage(ERROR_DATA, "no lecture name");
                }

                return null;
            }

            try
            {
                if (jsonObject.has("course-seq"))
                {
                    // One try covers both numbers. If course-seq fails Integer.parseInt (for
                    // example "1.0" or "x"), lecture-seq is never read and keeps whatever value
                    // the object already had.
                    reqData.courseSeq = Integer.parseInt(jsonObject.getString("course-seq"));
                } else
                {
                    reqData.courseSeq = 0;
                }

                if (jsonObject.has("lecture-seq"))
                {
                    reqData.lectureSeq = Integer.parseInt(jsonObject.getString("lecture-seq"));
                } else
                {
                    reqData.lectureSeq = 0;
                }
            }catch(NumberFormatException e)
            {
                e.printStackTrace();
            }catch(JSONException e)
            {
                e.printStackTrace();
            }

            if (jsonObject.has("drm-url"))
            {
                reqData.drmURL = jsonObject.getString("drm-url");
            } else
            {
                reqData.drmURL = "";
            }

            if (jsonObject.has("drm-time"))
            {
                reqData.drmTime = jsonObject.getString("drm-time");
            } else
            {
                reqData.drmTime = "";
            }

            if (jsonObject.has("lms-url"))
            {
                reqData.lmsURL = jsonObject.getString("lms-url");
            } else
            {
                reqData.lmsURL = "";
            }

            if (jsonObject.has("lms-time"))
            {
                reqData.lmsTime = jsonObject.getString("lms-time");
            } else
            {
                reqData.lmsTime = "";
            }

            if (jsonObject.has("down-url"))
            {
                reqData.downURL = jsonObject.getString("down-url");
            } else
            {
                reqData.downURL = "";
            }

            if (jsonObject.has("wbi"))
            {
                // On this path isWbi is the string "1", while the play paths use a boolean. This
                // method leaves it unset when wbi is absent.
                reqData.isWbi = "1";

                JSONArray jsonArray = jsonObject.getJSONArray("wbi");

                Wbi wbi;
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    Object obj = jsonArray.get(i);
                    // Elements that are not objects are skipped here. The play paths fail the
                    // whole parse on them instead.
                    if (obj instanceof JSONObject)
                    {
                        wbi = new Wbi();

                        if (((JSONObject) obj).has("id"))
                        {
                            wbi.id = ((JSONObject) obj).getString("id");
                        }

                        if (((JSONObject) obj).has("url"))
                        {
                            wbi.url = ((JSONObject) obj).getString("url");
                        }

                        if (((JSONObject) obj).has("title"))
                        {
                            wbi.title = ((JSONObject) obj).getString("title");
                        }

                        if (((JSONObject) obj).has("ext-info"))
                        {
                            wbi.extInfo = ((JSONObject) obj).getString("ext-info");
                        }

                        reqData.wbiArrayList.add(wbi);
                    }
                }

                if (jsonObject.has("wbi-start-index"))
                {
                    try
                    {
                        reqData.wbiStartIndex = Integer.parseInt(jsonObject.getString("wbi-start-index"));
                    } catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            } else
            {
                if (jsonObject.has("file-name"))
                {
                    reqData.fileName = jsonObject.getString("file-name");
                } else
                {
                    if (listener != null)
                    {
                        listener.onParseMessage(ERROR_DATA, "no file name");
                    }

                    return null;
                }

                if (jsonObject.has("video-quality"))
                {
                    reqData.videoQuality = jsonObject.getString("video-quality");
                } else
                {
                    // The quality defaults to "L", with R.string.normal as its display name below.
                    reqData.videoQuality = "L";
                }

                if (jsonObject.has("video-quality-name"))
                {
                    reqData.videoQualityName = jsonObject.getString("video-quality-name");
                }
                else
                {
                    reqData.videoQualityName = context.getResources().getString(R.string.normal);
                }

                // This gets no default when absent, unlike the other optional text fields.
                if (jsonObject.has("duration-time"))
                {
                    reqData.durationTime = jsonObject.getString("duration-time");
                }

                if(jsonObject.has("play-cur-time"))
                {
                    reqData.playCurTime = jsonObject.getString("play-cur-time");
                }else
                {
                    reqData.playCurTime = "";
                }

                if(jsonObject.has("progress-time"))
                {
                    reqData.progressTime = jsonObject.getString("progress-time");
                }else
                {
                    reqData.progressTime = "";
                }

                if (jsonObject.has("subtitles-list"))
                {
                    // The raw array text is kept next to the parsed list. It still contains any
                    // non-object elements that the loop below skips.
                    reqData.jsonStringSubtitles = jsonObject.getJSONArray("subtitles-list").toString();
                    JSONArray jsonArray = jsonObject.getJSONArray("subtitles-list");
                    SubtitlesData subtitlesData;
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        Object obj = jsonArray.get(i);
                        if (obj instanceof JSONObject)
                        {
                            subtitlesData = new SubtitlesData();
                            // Every entry gets ID 0 here, while the play paths use the array
                            // position.
                            subtitlesData.subtitlesID = 0;

                            if (((JSONObject) obj).has("subtitles-title"))
                            {
                                subtitlesData.subtitlesTitle = ((JSONObject) obj).getString("subtitles-title");
                            }

                            if (((JSONObject) obj).has("subtitles-url"))
                            {
                                subtitlesData.subtitlesURL = ((JSONObject) obj).getString("subtitles-url");
                            }

                            if (((JSONObject) obj).has("subtitles-charset"))
                            {
                                subtitlesData.subtitlesCharSet = ((JSONObject) obj).getString("subtitles-charset");
                            }

                            reqData.arrayListSubtitles.add(subtitlesData);
                        }
                    }
                }

                if(jsonObject.has("ext-info"))
                {
                    reqData.extInfo = jsonObject.getString("ext-info");
                }else
                {
                    reqData.extInfo = "";
                }
            }
        }catch(JSONException e)
        {
            // The error is printed as well as reported, and the caller then skips this item.
            e.printStackTrace();
            if (listener != null)
            {
                listener.onParseMessage(ERROR_DATA, e.getMessage());
            }

            return null;
        }

        return reqData;
    }

    /**
     * 다운로드 PLAY 데이터 파싱
     */
    private ZonePlayerData parseDownloadPlayData(Uri uri)
    {
        // Builds play data from the link itself, with no network request. Unlike parsePlayData,
        // site-id and user-id are optional here. The wbi or mrls choice and the title rules are
        // the same.
        if(uri == null)
        {
            return null;
        }

        ZonePlayerData playData = new ZonePlayerData();

        String query = null;
        try
        {
            // 쿼리가 없는 링크는 빈 문자열로 두어 아래 JSON 오류로 알린다
            query = URLDecoder.decode(uri.getEncodedQuery() == null ? "" : uri.getEncodedQuery(), "UTF-8");
        }catch(UnsupportedEncodingException e)
        {
            if (listener != null)
            {
                listener.onParseMessage(ERROR_DATA, e.getMessage());
            }

            return null;
        }

        JSONObject json = null;
        try
        {
            // The entire decoded query must be one JSON object, with no key=value form. For
            // example, a query of %7B%22code%22%3A%221%22%7D decodes to {"code":"1"}. A '+'
            // anywhere in the query has already become a space.
            json = new JSONObject(query);
        }catch(JSONException e)
        {
            if(listener != null)
            {
                listener.onParseMessage(ERROR_DATA, e.getMessage());
            }

            return null;
        }

        String code = null;

        try
        {
            if(json.has("code"))
            {
                code = json.getString("code");
            }

            if(StringUtil.equals("0", code))
            {
                String message;
                if(json.has("message"))
                {
                    message = json.getString("message");
                }
                else
                {
                    message = context.getString(R.string.toast_no_service);
                }

                if (listener != null)
                {
                    listener.onParseMessage(1, message);
                }

                return null;
            }

            // A missing site-id or user-id is not an error on this path; the field is simply not
            // assigned.
            if(json.has("site-id"))
            {
                playData.siteID = json.getString("site-id");
            }

            if(json.has("user-id"))
            {
                playData.userID = json.getString("user-id");
            }

            if(json.has("lms-url"))
            {
                playData.lmsURL = json.getString("lms-url");
            }
            else
            {
                playData.lmsURL = "";
            }

            if(json.has("lms-time"))
            {
                playData.lmsTime = json.getString("lms-time");
            }
            else
            {
                playData.lmsTime = "";
            }

            if(json.has("drm-url"))
            {
                playData.drmURL = json.getString("drm-url");
            }
            else
            {
                playData.drmURL = "";
            }

            if(json.has("drm-time"))
            {
                playData.drmTime = json.getString("drm-time");
            }
            else
            {
                playData.drmTime = "";
            }

            // The file id is null when missing, not "" like the other optional text fields.
            if(json.has("file-id"))
            {
                playData.fileID = json.getString("file-id");
            }
            else
            {
                playData.fileID = null;
            }

            if(json.has("wbi"))
            {
                playData.isWbi = true;

                JSONArray jsonArray = json.getJSONArray("wbi");
                Wbi wbi;
                JSONObject wbiObject;

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    wbiObject = jsonArray.getJSONObject(i);
                    wbi = new Wbi();

                    if (wbiObject.has("id"))
                    {
                        wbi.id = wbiObject.getString("id");
                    }

                    if (wbiObject.has("url"))
                    {
                        wbi.url = wbiObject.getString("url");
                    }

                    if (wbiObject.has("title"))
                    {
                        wbi.title = wbiObject.getString("title");
                    }

                    if (wbiObject.has("ext-info"))
                    {
                        wbi.extInfo = wbiObject.getString("ext-info");
                    }

                    playData.arrayListWbi.add(wbi);
                }

                // In wbi mode this path never reads play-cur-time, unlike parsePlayData.
                if(json.has("wbi-start-index"))
                {
                    playData.wbiStartIndex = json.getString("wbi-start-index");
                }
            }
            else
            {
                playData.isWbi = false;

                if(json.has("mrls"))
                {
                    JSONArray jsonArray = json.getJSONArray("mrls");
                    MrlData mrlData;
                    JSONObject mrlObject;

                    for(int i = 0; i < jsonArray.length(); i++)
                    {
                        mrlObject = jsonArray.getJSONObject(i);
                        mrlData = new MrlData();

                        if(mrlObject.has("url"))
                        {
                            mrlData.url = mrlObject.getString("url");
                        }

                        if(mrlObject.has("title"))
                        {
                            mrlData.title = mrlObject.getString("title");
                        }

                        playData.arrayListMrl.add(mrlData);
                    }

                    if(json.has("prev-data"))
                    {
                        playData.prevData = json.getString("prev-data");
                    }

                    if(json.has("next-data"))
                    {
                        playData.nextData = json.getString("next-data");
                    }
                }
                else
                {
                    if(listener != null)
                    {
                        listener.onParseMessage(ERROR_DATA, "no mrl");
                    }

                    return null;
                }

                if(json.has("play-title"))
                {
                    playData.playTitle = json.getString("play-title");
                }
                else
                {
                    if(listener != null)
                    {
                        listener.onParseMessage(ERROR_DATA, "no title");
                    }

                    return null;
                }

                if(json.has("subtitles-list"))
                {
                    JSONArray jsonArray = json.getJSONArray("subtitles-list");
                    JSONObject subtitlesObject;
                    SubtitlesData subtitlesData;

                    for(int i = 0; i < jsonArray.length(); i++)
                    {
                        subtitlesObject = jsonArray.getJSONObject(i);

                        subtitlesData = new SubtitlesData();
                        subtitlesData.subtitlesID = i;

                        if(subtitlesObject.has("subtitles-title"))
                        {
                            subtitlesData.subtitlesTitle = subtitlesObject.getString("subtitles-title");
                        }

                        if(subtitlesObject.has("subtitles-url"))
                        {
                            subtitlesData.subtitlesURL = subtitlesObject.getString("subtitles-url");
                        }

                        // Only this path reads subtitles-path, next to the URL.
                        if(subtitlesObject.has("subtitles-path"))
                        {
                            subtitlesData.subtitlesPath = subtitlesObject.getString("subtitles-path");
                        }

                        if(subtitlesObject.has("subtitles-charset"))
                        {
                            subtitlesData.subtitlesCharSet = subtitlesObject.getString("subtitles-charset");
                        }

                        playData.arrayListSubtitles.add(subtitlesData);
                    }
                }

                if(json.has("play-cur-time"))
                {
                    playData.playCurTime = json.getString("play-cur-time");
                }
                else
                {
                    playData.playCurTime = "";
                }

                if(json.has("progress-time"))
                {
                    playData.progressTime = json.getString("progress-time");
                }
                else
                {
                    playData.progressTime = "";
                }

                if(json.has("bookmark-list"))
                {
                    JSONArray jsonArray = new JSONArray(json.getString("bookmark-list"));
                    BookmarkData bookmarkData;
                    JSONObject bookmarkObject;

                    for(int i = 0; i < jsonArray.length(); i++)
                    {
                        bookmarkObject = jsonArray.getJSONObject(i);
                        bookmarkData = new BookmarkData();
                        bookmarkData.index = i;

                        if(bookmarkObject.has("title"))
                        {
                            bookmarkData.title = bookmarkObject.getString("title");
                        }

                        if(bookmarkObject.has("time"))
                        {
                            bookmarkData.startTime = bookmarkObject.getString("time");
                        }

                        playData.arrayListBookmark.add(bookmarkData);
                    }
                }

                if(json.has("ext-info"))
                {
                    playData.extInfo = json.getString("ext-info");
                }
                else
                {
                    playData.extInfo = "";
                }
            }

        }catch(JSONException e)
        {
            if(listener != null)
            {
                listener.onParseMessage(ERROR_DATA, e.getMessage());
            }

            return null;
        }

        return playData;
    }

    /**
     *  intent로 안넘어 온 데이터 파싱
     */
    public ZonePlayerData parseRequestContents(String infoUrl, String data)
    {
        // Fetches play data for callers that already hold info-url and data, with no intent
        // needed. It requires site-id, user-id, mrls and play-title. It has no wbi mode: a wbi key
        // is ignored and isWbi is never set.
        String response;

        ZonePlayerData playerData = new ZonePlayerData();
        JSONObject json;
        String code;

        // Unlike the intent paths, a blank data value is rejected too, not sent as null.
        if(StringUtil.isBlank(infoUrl) || StringUtil.isBlank(data))
        {
            if(listener != null)
                listener.onParseMessage(ERROR_INFO_URL, "No info url or data");

            return null;
        }

        HashMap<String, String> postData = new HashMap<>();
        postData.put("data", data);
        postData.put("device-id", Lib.getDeviceUUID(context));
        postData.put("device-model", Lib.getModelName());
        postData.put("device-os", "Android");
        postData.put("os-version", Lib.getOsName());
        postData.put("app-version", Lib.getAppVersionName(context));

        if(Build.VERSION.SDK_INT <= 22)
        {
            OkHttpResponse responseResult = HttpUrlUtil.with().get2(infoUrl, null, postData);
            if(responseResult != null && responseResult.getHttpResponseBody() != null)
            {
                response = new String(responseResult.getHttpResponseBody());
            }
            else
            {
                response = null;
            }
        }
        else
        {
            OkHttpResponse responseResult = HttpUtil.with().get2(infoUrl, null, postData);
            if(responseResult != null && responseResult.getHttpResponseBody() != null)
            {
                response = new String(responseResult.getHttpResponseBody());
            }
            else
            {
                response = null;
            }
        }
        if(StringUtil.isBlank(response))
        {
            if(listener != null)
            {
                listener.onParseMessage(ERROR_INFO_URL, "No info url response");
            }

            return null;
        }

        if(StringUtil.isBlank(response))
        {
            if(listener != null)
            {
                listener.onParseMessage(ERROR_INFO_URL, "No info url response");
            }

            return null;
        }

        try
        {
            json = new JSONObject(response);
        }catch(JSONException e1)
        {
            if(listener != null)
            {
                // A body that is not JSON is reported with this fixed text, while the other paths
                // pass the body itself.
                listener.onParseMessage(ERROR_INFO_URL, "No info url response");
            }

            return null;
        }

        try
        {
            code = null;

            if(json.has("code"))
            {
                code = json.getString("code");
            }

            if(StringUtil.equals("0", code))
            {
                String message;
                if(json.has("message"))
                {
                    message = json.getString("message");
                }else
                {
                    message = context.getString(R.string.toast_no_service);
                }

                if(listener != null)
                {
                    listener.onParseMessage(1, message);
                }

                return null;
            }

            if(json.has("site-id"))
            {
                playerData.siteID = json.getString("site-id");
            }else
            {
                if(listener != null)
                {
                    listener.onParseMessage(ERROR_DATA, "no site id");
                }

                return null;
            }

            if(json.has("user-id"))
            {
                playerData.userID = json.getString("user-id");
            }else
            {
                if(listener != null)
                {
                    listener.onParseMessage(ERROR_DATA, "no user id");
                }

                return null;
            }

            // prev-data and next-data are read before mrls is checked. The other paths read them
            // only when mrls exists.
            if(json.has("prev-data"))
            {
                playerData.prevData = json.getString("prev-data");
            }

            if(json.has("next-data"))
            {
                playerData.nextData = json.getString("next-data");
            }

            if(json.has("mrls"))
            {
                JSONArray jsonArray = json.getJSONArray("mrls");
                MrlData mrlData;
                JSONObject mrlObject;

                for(int i = 0; i < jsonArray.length(); i++)
                {
                    mrlObject = jsonArray.getJSONObject(i);
                    mrlData = new MrlData();

                    if(mrlObject.has("url"))
                    {
                        mrlData.url = mrlObject.getString("url");
                    }

                    if(mrlObject.has("title"))
                    {
                        mrlData.title = mrlObject.getString("title");
                    }

                    playerData.arrayListMrl.add(mrlData);
                }
            }else
            {
                if(listener != null)
                {
                    listener.onParseMessage(ERROR_DATA, "no mrl");
                }

                return null;
            }

            if(json.has("play-title"))
            {
                playerData.playTitle = json.getString("play-title");
            }else
            {
                if(listener != null)
                {
                    listener.onParseMessage(ERROR_DATA, "no title");
                }

                return null;
            }

            if(json.has("subtitles-list"))
            {
                JSONArray jsonArray = json.getJSONArray("subtitles-list");
                JSONObject subtitlesObject;
                SubtitlesData subtitlesData;

                for(int i = 0; i < jsonArray.length(); i++)
                {
                    subtitlesObject = jsonArray.getJSONObject(i);

                    subtitlesData = new SubtitlesData();
                    subtitlesData.subtitlesID = i;

                    if(subtitlesObject.has("subtitles-title"))
                    {
                        subtitlesData.subtitlesTitle = subtitlesObject.getString("subtitles-title");
                    }

                    if(subtitlesObject.has("subtitles-url"))
                    {
                        subtitlesData.subtitlesURL = subtitlesObject.getString("subtitles-url");
                    }

                    if(subtitlesObject.has("subtitles-charset"))
                    {
                        subtitlesData.subtitlesCharSet = subtitlesObject.getString("subtitles-charset");
                    }

                    playerData.arrayListSubtitles.add(subtitlesData);
                }
            }

            if(json.has("lms-url"))
            {
                playerData.lmsURL = json.getString("lms-url");
            }else
            {
                playerData.lmsURL = "";
            }

            if(json.has("lms-time"))
            {
                playerData.lmsTime = json.getString("lms-time");
            }else
            {
                playerData.lmsTime = "";
            }

            if(json.has("play-cur-time"))
            {
                playerData.playCurTime = json.getString("play-cur-time");
            }else
            {
                playerData.playCurTime = "";
            }

            if(json.has("progress-time"))
            {
                playerData.progressTime = json.getString("progress-time");
            }else
            {
                playerData.progressTime = "";
            }

            if(json.has("bookmark-list"))
            {
                JSONArray jsonArray = new JSONArray(json.getString("bookmark-list"));
                BookmarkData bookmarkData;
                JSONObject bookmarkObject;

                for(int i = 0; i < jsonArray.length(); i++)
                {
                    bookmarkObject = jsonArray.getJSONObject(i);
                    bookmarkData = new BookmarkData();
                    bookmarkData.index = i;

                    if(bookmarkObject.has("title"))
                    {
                        bookmarkData.title = bookmarkObject.getString("title");
                    }

                    if(bookmarkObject.has("time"))
                    {
                        bookmarkData.startTime = bookmarkObject.getString("time");
                    }

                    playerData.arrayListBookmark.add(bookmarkData);
                }
            }

            if(json.has("ext-info"))
            {
                playerData.extInfo = json.getString("ext-info");
            }else
            {
                playerData.extInfo = "";
            }

            if(json.has("drm-url"))
            {
                playerData.drmURL = json.getString("drm-url");
            }else
            {
                playerData.drmURL = "";
            }

            if(json.has("drm-time"))
            {
                playerData.drmTime = json.getString("drm-time");
            }else
            {
                playerData.drmTime = "";
            }
        }catch(JSONException e)
        {
            // A JSONException here returns null with only a stack trace; the listener gets no
            // message.
            e.printStackTrace();
            return null;
        }

        return playerData;
    }
}
