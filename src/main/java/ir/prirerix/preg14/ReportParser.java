/*
 * Turns JSON response texts into maps of strings for the rest of the app, with one public method
 * per response shape, each bound to a fixed top-level array name such as "report9010" or
 * "reportesm". Every method takes the same path: parse the text, fetch the named array, build a
 * fresh map per element with getString, then either merge that map into one result map or append
 * it to a list. Many single-report methods read an activation flag first and copy their payload
 * keys only when it parses to exactly 1. No exception leaves a method: each one catches it, logs
 * it under the "mhmMessage" tag and returns what it had built so far, so callers get a non-null
 * result that may be empty. The class holds no fields, so the methods can be called in any order.
 */
package ir.prirerix.preg14;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so each method's result depends only on its argument. The methods returning
 * HashMap flatten the array into one map. The methods returning List keep one map per element, in
 * array order.
 */
public class ReportParser {

    /**
     * Reads the "report9010" array and returns "activationuser", plus "deleteuserkif" when
     * activation is 1. For the usual one-element array the result is just that element's keys. For
     * example {"report9010":[{"activationuser":"1","deleteuserkif":"ok"}]} gives
     * {activationuser=1, deleteuserkif=ok}.
     */
    public HashMap<String, Object> parseDeleteUserKif(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            // getJSONArray throws when the key is missing or is not an array. Control then jumps
            // to the catch, and the caller gets an empty map.
            JSONArray jsonArray = jsonObject.getJSONArray("report9010");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                String activation = object.getString("activationuser");
                // The flag is stored as text before it is parsed. A non-numeric flag still makes
                // parseInt throw, so the whole element is dropped, because the merge below is
                // never reached.
                hashMap.put("activationuser", object.getString("activationuser"));

                int actInt = Integer.parseInt(activation);

                // Only the value 1 copies the payload key. Any other integer, for example "0" or
                // "2", leaves the element's map with "activationuser" alone. The outer != 0 test
                // adds nothing beyond the == 1 test.
                if (actInt != 0) {
                    if (actInt == 1) {
                        hashMap.put("deleteuserkif", object.getString("deleteuserkif"));

                    }
                }

                // The merge happens only after the element is fully read, so an element that
                // throws midway adds nothing. With several elements, a later element overwrites
                // equal keys from an earlier one. Keys found only in earlier elements stay, so the
                // result can mix values from different elements.
                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            // The tag and message text are fixed strings used for filtering the log. Elements
            // merged before the failure are still returned.
            Log.i("mhmMessage", "error in JSONParser in 'prse10010'()->" + ex.toString());
        }
        return mHashMap;
    }

    /**
     * Same flow as parseDeleteUserKif, but on the "report9020" array, and the payload key read
     * when activation is 1 is "deleteusersysmooni".
     */
    public HashMap<String, Object> parseDeleteUserSysmooni(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report9020");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                String activation = object.getString("activationuser");
                hashMap.put("activationuser", object.getString("activationuser"));

                int actInt = Integer.parseInt(activation);

                if (actInt != 0) {
                    if (actInt == 1) {
                        hashMap.put("deleteusersysmooni", object.getString("deleteusersysmooni"));

                    }
                }

                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in JSONParser in 'prse10020'()->" + ex.toString());
        }
        return mHashMap;
    }

    /**
     * Copies "hour", "minute" and "serverdate" from each "report20" element with no activation
     * check. The values stay as strings, with no range or format check, so the caller must convert
     * and validate them.
     */
    public HashMap<String, Object> parseTimeInfo(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report20");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                // All three keys are required. If any is absent, getString throws, and this
                // element contributes nothing, even the keys read before the missing one.
                hashMap.put("hour", object.getString("hour"));

                hashMap.put("minute", object.getString("minute"));

                hashMap.put("serverdate", object.getString("serverdate"));

                // Same merge rule as the other single-report methods: the last element in the
                // array wins for each key.
                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }

        return mHashMap;
    }

    /**
     * Copies "PhoneNumber" and "MacCode", keeping their capitalisation as map keys, from each
     * "report100" element. Both keys must exist, or the element is discarded.
     */
    public HashMap<String, Object> parsePhoneMac(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report100");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                hashMap.put("PhoneNumber", object.getString("PhoneNumber"));

                hashMap.put("MacCode", object.getString("MacCode"));

                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }

        return mHashMap;
    }

    /**
     * Extracts the single "sendverify" value from "report200". An empty array, a missing array or
     * a missing key all give an empty map, so callers must test for the key, not for null.
     */
    public HashMap<String, Object> parseSendVerify(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report200");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                hashMap.put("sendverify", object.getString("sendverify"));


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }

        return mHashMap;
    }

    /**
     * Returns "acceptverify" and "phonenumbercount" from "report300". The count is kept as text,
     * not parsed, so any non-numeric value passes through unchanged.
     */
    public HashMap<String, Object> parseAcceptVerify(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report300");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                hashMap.put("acceptverify", object.getString("acceptverify"));

                hashMap.put("phonenumbercount", object.getString("phonenumbercount"));


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }

        return mHashMap;
    }

    /**
     * Both this method and parseActiveUserReport600 write the same "activeuser" key. They differ
     * only in the source array ("report400" here, "report600" there), so the caller's choice of
     * method decides which response shape is accepted.
     */
    public HashMap<String, Object> parseActiveUserReport400(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report400");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                hashMap.put("activeuser", object.getString("activeuser"));


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }

        return mHashMap;
    }

    /**
     * Reads "updateuser" from "report500". parseUpdateUserReport700 does the same on "report700"
     * under the same key.
     */
    public HashMap<String, Object> parseUpdateUserReport500(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report500");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                hashMap.put("updateuser", object.getString("updateuser"));


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }

        return mHashMap;
    }

    /**
     * Same key as parseActiveUserReport400, read from "report600".
     */
    public HashMap<String, Object> parseActiveUserReport600(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report600");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                hashMap.put("activeuser", object.getString("activeuser"));


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }

        return mHashMap;
    }

    /**
     * Same key as parseUpdateUserReport500, read from "report700".
     */
    public HashMap<String, Object> parseUpdateUserReport700(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report700");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                hashMap.put("updateuser", object.getString("updateuser"));


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }

        return mHashMap;
    }

    /**
     * Returns the "CheckUnique" value from "report850", keeping the key's capitalisation, with no
     * activation gate.
     */
    public HashMap<String, Object> parseCheckUnique(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report850");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                hashMap.put("CheckUnique", object.getString("CheckUnique"));


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }

        return mHashMap;
    }


    /**
     * Follows the activation-gated pattern on "report900". The flag key here is lower-case
     * "activation", unlike the "activationuser" or "Activation" spellings elsewhere, so the result
     * is read with that key.
     */
    public HashMap<String, Object> parseUploadPic(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report900");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                String activation = object.getString("activation");
                hashMap.put("activation", object.getString("activation"));

                int actInt = Integer.parseInt(activation);

                if (actInt != 0) {
                    if (actInt == 1) {
                        // Added only when activation parses to exactly 1. Otherwise the map holds
                        // only the flag.
                        hashMap.put("uploadpic", object.getString("uploadpic"));


                    }
                }

                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in JSONParser in 'prse1900'()->" + ex.toString());
        }
        return mHashMap;
    }

    /**
     * Builds the large flat map of per-day content from the "report" array when "Activation" is 1.
     * Unlike every other single-report method, it keeps the partial map of an element that fails
     * midway, because a nested try surrounds the key reads. It also expands three counted groups
     * of numbered keys.
     */
    public HashMap<String, Object> parseDailyContent(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                // This inner try is what lets a half-read element still be merged. Keys put before
                // the failing getString survive, and keys after it are absent.
                try {
                    String activation = object.getString("Activation");
                    // The flag is put before parseInt. A non-numeric "Activation" therefore still
                    // yields a merged map holding that raw value alone.
                    hashMap.put("Activation", object.getString("Activation"));

                    int actInt = Integer.parseInt(activation);

                    if (actInt != 0) {
                        // All the keys that follow are read only for activation 1, in this order.
                        // Any missing one stops the rest.
                        if (actInt == 1) {
                            hashMap.put("mah", object.getString("mah"));

                            hashMap.put("khoshamadmatn1", object.getString("khoshamadmatn1"));

                            hashMap.put("khoshamadmatn2", object.getString("khoshamadmatn2"));

                            hashMap.put("khoshamadmatn2notification", object.getString("khoshamadmatn2notification"));

                            // The incoming keys "q" and "a" are stored under the new names
                            // "randomQuestion" and "questionsAnswer". Callers must use these
                            // names, not the JSON ones.
                            hashMap.put("randomQuestion", object.getString("q"));

                            hashMap.put("questionsAnswer", object.getString("a"));

                            hashMap.put("onvane-doaie-mah", object.getString("onvane-doaie-mah"));

                            hashMap.put("matnearabi-doaie-mah", object.getString("matnearabi-doaie-mah"));

                            hashMap.put("matnefarsi-doaie-mah", object.getString("matnefarsi-doaie-mah"));

                            hashMap.put("rooz", object.getString("rooz"));

                            hashMap.put("onvane-hadis-roozh", object.getString("onvane-hadis-roozh"));

                            hashMap.put("matnearabi-hadis-rooz", object.getString("matnearabi-hadis-rooz"));

                            hashMap.put("matnefarsi-hadis-rooz", object.getString("matnefarsi-hadis-rooz"));

                            hashMap.put("manba-hadis-rooz", object.getString("manba-hadis-rooz"));

                            hashMap.put("janinroshd-hafteh", object.getString("janinroshd-hafteh"));

                            hashMap.put("janinroshd-onvan", object.getString("janinroshd-onvan"));

                            hashMap.put("janinroshd-tozih", object.getString("janinroshd-tozih"));

                            // khorak

                            hashMap.put("khorak-id", object.getString("khorak-id"));

                            hashMap.put("khorak-rooz", object.getString("khorak-rooz"));

                            hashMap.put("khorak-onvan", object.getString("khorak-onvan"));

                            hashMap.put("khorak-like", object.getString("khorak-like"));

                            hashMap.put("khorak-dislike", object.getString("khorak-dislike"));

                            hashMap.put("khorak-tozih", object.getString("khorak-tozih"));

                            //salamat

                            hashMap.put("salamat-id", object.getString("salamat-id"));

                            hashMap.put("salamat-rooz", object.getString("salamat-rooz"));

                            hashMap.put("salamat-onvan", object.getString("salamat-onvan"));

                            hashMap.put("salamat-like", object.getString("salamat-like"));

                            hashMap.put("salamat-dislike", object.getString("salamat-dislike"));

                            hashMap.put("salamat-tozih", object.getString("salamat-tozih"));

                            // varzesh

                            hashMap.put("varzesh-mah", object.getString("varzesh-mah"));

                            hashMap.put("varzesh-onvan", object.getString("varzesh-onvan"));

                            hashMap.put("varzesh-tozih", object.getString("varzesh-tozih"));

                            hashMap.put("varzesh-url", object.getString("varzesh-url"));

                            //mive va tashaboh

                            hashMap.put("mivehtashaboh-hafteh", object.getString("mivehtashaboh-hafteh"));

                            hashMap.put("mivehtashaboh-esmemiveh", object.getString("mivehtashaboh-esmemiveh"));

                            hashMap.put("mivehtashaboh-vazn", object.getString("mivehtashaboh-vazn"));

                            hashMap.put("mivehtashaboh-andazeh", object.getString("mivehtashaboh-andazeh"));

                            //balog

                            hashMap.put("blog-onvan", object.getString("blog-onvan"));

                            hashMap.put("blog-aks", object.getString("blog-aks"));

                            hashMap.put("blog-tozih", object.getString("blog-tozih"));

                            hashMap.put("blog-url", object.getString("blog-url"));

                            // tablighcount
                            hashMap.put("tablighcount", object.getString("tablighcount"));
                            // Read unconditionally, even when "tablighcount" is 0. A response
                            // without "tbligh-picurl1" throws here, so neither link group nor the
                            // later picture loop is read for that element.
                            hashMap.put("tbligh-picurl1", object.getString("tbligh-picurl1"));

                            // salamatlinkcount

                            hashMap.put("healthLinkCount", object.getString("salamatlinkcount"));
                            int slCount = Integer.parseInt(object.getString("salamatlinkcount"));

                            // For a count of 2, the loop reads and stores "salamat-link-onvan1",
                            // "salamat-link-url1", "salamat-link-onvan2" and "salamat-link-url2".
                            // A count of 0 or less adds nothing. Each numbered pair up to the
                            // count must exist, or reading stops at the first gap.
                            if (slCount > 0) {
                                for (int n = 1; n <= slCount; n++) {
                                    hashMap.put("salamat-link-onvan" + n, object.getString("salamat-link-onvan" + n));
                                    hashMap.put("salamat-link-url" + n, object.getString("salamat-link-url" + n));
                                }
                            }

                            // khoraklinkcount

                            hashMap.put("foodLinkCount", object.getString("khoraklinkcount"));

                            int kCount = Integer.parseInt(object.getString("khoraklinkcount"));

                            // Numbered the same way, from 1 to the count. For example, a count of
                            // 1 adds "khorak-link-onvan1" and "khorak-link-url1".
                            if (kCount > 0) {
                                for (int k = 1; k <= kCount; k++) {
                                    hashMap.put("khorak-link-onvan" + k, object.getString("khorak-link-onvan" + k));
                                    hashMap.put("khorak-link-url" + k, object.getString("khorak-link-url" + k));
                                }
                            }

                            // Parsed last, so a bad "tablighcount" costs only the picture keys.
                            // The link groups above are already in the map.
                            int tcount = Integer.parseInt(object.getString("tablighcount"));

                            if (tcount > 0) {
                                // Starts at 1, so "tbligh-picurl1" is read a second time and
                                // rewritten with the same value. For a count of 3 the map ends
                                // with picurl1 to picurl3.
                                for (int nn = 1; nn <= tcount; nn++) {
                                    hashMap.put("tbligh-picurl" + nn, object.getString("tbligh-picurl" + nn));
                                }
                            }

                        }
                    }

                } catch (Exception ex) {
                    // Logs the per-element failure, then falls through to the merge, so whatever
                    // was read before the failure is kept.
                    Log.i("mhmMessage", "error in JSONParser2000->" + ex.toString());
                }

                // Runs for every element whose inner reads started, including failed ones. A later
                // element's keys overwrite an earlier element's.
                mHashMap.putAll(hashMap);

            }

        } catch (Exception ex) {
            // Reached only when the text, the "report" array or an element object cannot be
            // obtained. Elements already merged are returned.
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }
        return mHashMap;
    }

    /**
     * Returns one map per "reportesm" element, in array order, with no merging. The number of
     * elements decides the shape of every map in the list.
     */
    public List<HashMap<String, Object>> parseEsmList(String response) {
        List<HashMap<String, Object>> listHashMap = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("reportesm");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                HashMap<String, Object> hashMap = new HashMap<>();


                // Arrays shorter than 10 elements are treated as a status reply, and each map
                // holds only "activation". From 10 elements up, each map holds the full record.
                // For example, 3 elements give three flag-only maps, and 12 give twelve full
                // records.
                if (jsonArray.length() < 10) {

                    hashMap.put("activation", object.getString("activation"));

                } else {
                    hashMap.put("Esmid", object.getString("Esmid"));

                    hashMap.put("Esm", object.getString("Esm"));

                    hashMap.put("Mani", object.getString("Mani"));

                    hashMap.put("Gens", object.getString("Gens"));

                    // The numeric "Zaban" code is turned into a fixed Persian label, checked in
                    // the order 1, 3, 2.
                    String strZaban = object.getString("Zaban");

                    String zaban = "";

                    // Any code other than "1", "2" or "3" leaves the label empty. "Region" is then
                    // stored as an empty string, never absent.
                    if (strZaban.equals("1")) {
                        zaban = "فارسی";

                    } else if (strZaban.equals("3")) {
                        zaban = "عربی";
                    } else if (strZaban.equals("2")) {
                        zaban = "ترکی";
                    }

                    hashMap.put("Region", zaban);

                    // The full-record branch stops at the first missing key. The exception then
                    // ends the whole loop, so the list holds only the elements before it.
                    hashMap.put("recordcount", object.getString("recordcount"));
                }

                // Every element reached without an exception is appended, so list positions match
                // array positions up to the first failure.
                listHashMap.add(hashMap);

            }


        } catch (Exception ex) {
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }

        return listHashMap;
    }

    /**
     * Unlike the other list parsers, this one has no short-array status branch. Every "reportvazn"
     * element must carry all five keys. For example, one element gives a one-entry list with id,
     * userid, vazn, bardarirooz and recordcount.
     */
    public List<HashMap<String, Object>> parseWeightList(String response) {
        List<HashMap<String, Object>> listHashMap = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("reportvazn");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<>();

                hashMap.put("id", object.getString("id"));

                hashMap.put("userid", object.getString("userid"));

                hashMap.put("vazn", object.getString("vazn"));

                hashMap.put("bardarirooz", object.getString("bardarirooz"));

                hashMap.put("recordcount", object.getString("recordcount"));


                // An element missing a key throws before this add. That element and all later ones
                // are left out, and the earlier ones remain.
                listHashMap.add(hashMap);


            }


        } catch (Exception ex) {
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }

        return listHashMap;
    }

    /**
     * Follows the same size threshold as parseEsmList on "reportshahr". Fewer than 10 cities give
     * flag-only maps; 10 or more give "id", "shahrname" and "recordcount" per map.
     */
    public List<HashMap<String, Object>> parseCityList(String response) {
        List<HashMap<String, Object>> listHashMap = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("reportshahr");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<>();

                if (jsonArray.length() < 10) {

                    hashMap.put("activation", object.getString("activation"));

                } else {

                    hashMap.put("id", object.getString("id"));

                    hashMap.put("shahrname", object.getString("shahrname"));

                    hashMap.put("recordcount", object.getString("recordcount"));

                }


                listHashMap.add(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in JSONParser in 'parse4030'()->" + ex.toString());
        }
        return listHashMap;
    }

    /**
     * Returns one map per "reportpezeshk" element. In the record branch each map carries the five
     * "pezeshk…" fields plus "recordcount", all as strings.
     */
    public List<HashMap<String, Object>> parseDoctorList(String response) {
        List<HashMap<String, Object>> listHashMap = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("reportpezeshk");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                HashMap<String, Object> hashMap = new HashMap<>();

                if (response.length() < 10) {

                    hashMap.put("activation", object.getString("activation"));

                } else {

                    // Each of the six keys is required. A gap throws, which ends the loop and
                    // keeps only the earlier entries.
                    hashMap.put("pezeshkname", object.getString("pezeshkname"));

                    hashMap.put("pezeshktakhasos", object.getString("pezeshktakhasos"));

                    hashMap.put("pezeshkshahr", object.getString("pezeshkshahr"));

                    hashMap.put("pezeshkadres", object.getString("pezeshkadres"));

                    hashMap.put("pezeshktel", object.getString("pezeshktel"));

                    hashMap.put("recordcount", object.getString("recordcount"));


                }

                listHashMap.add(hashMap);

            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }

        return listHashMap;
    }

    /**
     * Same layout as parseDoctorList for "reportmarakeztashkhis", with the five "markaz…" fields
     * plus "recordcount".
     */
    public List<HashMap<String, Object>> parseCenterList(String response) {
        List<HashMap<String, Object>> listHashMap = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("reportmarakeztashkhis");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<>();

                if (response.length() < 10) {

                    hashMap.put("activation", object.getString("activation"));

                } else {

                    // A missing key ends parsing for this and every later element.
                    hashMap.put("markazname", object.getString("markazname"));

                    hashMap.put("markaztakhasos", object.getString("markaztakhasos"));

                    hashMap.put("markazshahr", object.getString("markazshahr"));

                    hashMap.put("markazadres", object.getString("markazadres"));

                    hashMap.put("markaztamas", object.getString("markaztamas"));

                    hashMap.put("recordcount", object.getString("recordcount"));

                }

                listHashMap.add(hashMap);

            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in JSONParser in 'parse4050'()->" + ex.toString());
        }
        return listHashMap;
    }

    /**
     * Parses "reportuserkif" into per-item maps with the same 10-element threshold. In the full
     * branch it derives three values: a group label, a purchase id and a done flag.
     */
    public List<HashMap<String, Object>> parseUserKifList(String response) {
        List<HashMap<String, Object>> listHashMap = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("reportuserkif");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<>();

                if (jsonArray.length() < 10) {

                    hashMap.put("activation", object.getString("activation"));

                } else {

                    hashMap.put("kalacode", object.getString("kalacode"));

                    hashMap.put("kalaname", object.getString("kalaname"));

                    // Codes "1", "2" and "3" map to fixed Persian labels. Any other code stores an
                    // empty "stuffGroup".
                    String kalaGorooh = object.getString("kalagorooh");

                    String kalaGoroohZakhire = "";

                    if (kalaGorooh.equals("1")) {
                        kalaGoroohZakhire = "مادر";
                    } else if (kalaGorooh.equals("2")) {
                        kalaGoroohZakhire = "نوزاد";
                    } else if (kalaGorooh.equals("3")) {
                        kalaGoroohZakhire = "پدر";
                    }

                    hashMap.put("stuffGroup", kalaGoroohZakhire);

                    // A JSON null sent as "kharidid" reaches getString on Android as the
                    // four-letter text "null", which is why the comparison below is against that
                    // literal.
                    String kharidId = object.getString("kharidid");

                    if (kharidId.equals("null")) {
                        if (kharidId.equals(null)) {
                            kharidId = "0";
                        } else {
                            kharidId = "";
                        }

                    }

                    // Any id other than the literal "null" is stored under "invoiceNum" exactly as
                    // received.
                    hashMap.put("invoiceNum", kharidId);

                    String userID = object.getString("userid");

                    String kharidState = "";
                    // The two branches cover every string, so "doneState" is always "1" or "0". It
                    // is "1" whenever "userid" is anything but the text "null", including an empty
                    // string.
                    if (!userID.equals("null")) {
                        kharidState = "1";
                    } else if (userID.equals("null")) {
                        kharidState = "0";
                    }

                    hashMap.put("doneState", kharidState);

                }


                listHashMap.add(hashMap);


            }


        } catch (Exception ex) {
            Log.i("mhmMessage", "error in JSONParser in 'parse4050'()->" + ex.toString());
        }
        return listHashMap;
    }

    /**
     * Same flow as parseUserKifList for "reportusersysmooni", with two differences: "kalagorooh"
     * is stored as the raw code, not a label, and "recordcount" is copied too.
     */
    public List<HashMap<String, Object>> parseUserSysmooniList(String response) {
        List<HashMap<String, Object>> listHashMap = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("reportusersysmooni");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<>();

                if (jsonArray.length() < 10) {

                    hashMap.put("activation", object.getString("activation"));

                } else {

                    hashMap.put("kalacode", object.getString("kalacode"));

                    hashMap.put("kalasharh", object.getString("kalasharh"));

                    hashMap.put("kalagorooh", object.getString("kalagorooh"));

                    String kharidId = object.getString("kharidid");

                    if (kharidId.equals("null")) {
                        if (kharidId.equals(null)) {
                            kharidId = "0";
                        } else {
                            kharidId = "";
                        }

                    }

                    hashMap.put("invoiceNum", kharidId);

                    String userID = object.getString("userid");

                    String kharidState = "";
                    // Same rule as in parseUserKifList: "0" only for the literal "null", otherwise
                    // "1".
                    if (!userID.equals("null")) {
                        kharidState = "1";
                    } else if (userID.equals("null")) {
                        kharidState = "0";
                    }

                    hashMap.put("doneState", kharidState);

                    hashMap.put("recordcount", object.getString("recordcount"));

                }


                listHashMap.add(hashMap);


            }


        } catch (Exception ex) {
            Log.i("mhmMessage", "error in AdsParser in 'JSONParser'()->" + ex.toString());
        }
        return listHashMap;
    }

    /**
     * Activation-gated on "reportghavanin", using the capitalised "Activation" key. When the flag
     * is 1 it adds "ghavaninonvan" and "ghavaninmatn".
     */
    public HashMap<String, Object> parseRulesReport(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("reportghavanin");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                // A non-numeric flag throws at parseInt, and because no inner try exists here, the
                // element adds nothing, not even "Activation".
                String activation = object.getString("Activation");
                hashMap.put("Activation", object.getString("Activation"));

                int actInt = Integer.parseInt(activation);

                if (actInt != 0) {
                    if (actInt == 1) {
                        hashMap.put("ghavaninonvan", object.getString("ghavaninonvan"));

                        hashMap.put("ghavaninmatn", object.getString("ghavaninmatn"));


                    }
                }


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in JSONParser in 'prse4080'()->" + ex.toString());
        }
        return mHashMap;
    }

    /**
     * Activation-gated on "reportertebatbama". When the flag is 1 it adds the three "ertebat…"
     * keys, and all three must exist for the element to be kept.
     */
    public HashMap<String, Object> parseContactReport(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("reportertebatbama");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                String activation = object.getString("Activation");
                hashMap.put("Activation", object.getString("Activation"));

                int actInt = Integer.parseInt(activation);

                if (actInt != 0) {
                    if (actInt == 1) {
                        hashMap.put("ertebatonvan", object.getString("ertebatonvan"));

                        hashMap.put("ertebatmatn", object.getString("ertebatmatn"));

                        hashMap.put("ertebattamas", object.getString("ertebattamas"));


                    }
                }


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in JSONParser in 'prse4090'()->" + ex.toString());
        }
        return mHashMap;
    }

    /**
     * Activation-gated on "profilereport". When the flag is 1 it copies 17 profile fields under
     * their JSON names, including spellings such as "nam", "Famil" and "Adress".
     */
    public HashMap<String, Object> parseProfileReport(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("profilereport");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                String activation = object.getString("Activation");
                hashMap.put("Activation", object.getString("Activation"));

                int actInt = Integer.parseInt(activation);

                if (actInt != 0) {
                    if (actInt == 1) {
                        // All 17 reads are all-or-nothing for the element. One absent key discards
                        // every profile field, and "Activation" as well.
                        hashMap.put("Userid", object.getString("Userid"));

                        hashMap.put("Nickname", object.getString("Nickname"));

                        hashMap.put("nam", object.getString("nam"));

                        hashMap.put("Famil", object.getString("Famil"));

                        hashMap.put("Sen", object.getString("Sen"));

                        hashMap.put("ZaiemanDate", object.getString("ZaiemanDate"));

                        hashMap.put("BardariRooz", object.getString("BardariRooz"));

                        hashMap.put("TavalodDate", object.getString("TavalodDate"));

                        hashMap.put("Email", object.getString("Email"));

                        hashMap.put("TelNo", object.getString("TelNo"));

                        hashMap.put("MobileNo", object.getString("MobileNo"));

                        hashMap.put("PostalCode", object.getString("PostalCode"));

                        hashMap.put("Adress", object.getString("Adress"));

                        hashMap.put("UserPicAddress", object.getString("UserPicAddress"));

                        hashMap.put("RegisterDate", object.getString("RegisterDate"));

                        hashMap.put("CheckRegistry", object.getString("CheckRegistry"));


                        hashMap.put("CountOfChange", object.getString("CountOfChange"));

                    }
                }


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in JSONParser in 'prse4510'()->" + ex.toString());
        }
        return mHashMap;
    }

    /**
     * Activation-gated on "report5010" with the "activationuser" flag. When the flag is 1 it adds
     * "updateprofile".
     */
    public HashMap<String, Object> parseUpdateProfile(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report5010");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                String activation = object.getString("activationuser");
                hashMap.put("activationuser", object.getString("activationuser"));

                int actInt = Integer.parseInt(activation);

                if (actInt != 0) {
                    if (actInt == 1) {
                        hashMap.put("updateprofile", object.getString("updateprofile"));

                    }
                }


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in JSONParser in 'prse6010'()->" + ex.toString());
        }
        return mHashMap;
    }

    /**
     * Activation-gated on "report5020". When the flag is 1 it adds "updatevazn".
     */
    public HashMap<String, Object> parseUpdateWeight(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report5020");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                String activation = object.getString("activationuser");
                hashMap.put("activationuser", object.getString("activationuser"));

                int actInt = Integer.parseInt(activation);

                if (actInt != 0) {
                    if (actInt == 1) {
                        hashMap.put("updatevazn", object.getString("updatevazn"));

                    }
                }


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in JSONParser in 'prse6020'()->" + ex.toString());
        }
        return mHashMap;
    }

    /**
     * Activation-gated on "report7010". When the flag is 1 it returns "insertvazn" together with
     * the stored row's "id", "userid", "vazn" and "bardarirooz". These are the same key names that
     * parseWeightList puts in each list entry.
     */
    public HashMap<String, Object> parseInsertWeight(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report7010");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                String activation = object.getString("activationuser");
                hashMap.put("activationuser", object.getString("activationuser"));

                int actInt = Integer.parseInt(activation);

                if (actInt != 0) {
                    if (actInt == 1) {
                        // All five keys must be present. A missing "bardarirooz", for example,
                        // drops the whole element, even though "insertvazn" was already read.
                        hashMap.put("insertvazn", object.getString("insertvazn"));

                        hashMap.put("id", object.getString("id"));

                        hashMap.put("userid", object.getString("userid"));

                        hashMap.put("vazn", object.getString("vazn"));

                        hashMap.put("bardarirooz", object.getString("bardarirooz"));

                    }
                }


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in JSONParser in 'prse8010'()->" + ex.toString());
        }
        return mHashMap;
    }

    /**
     * Activation-gated on "report7020". When the flag is 1 it returns "insertkalakif", "id",
     * "userid" and "kalakifid".
     */
    public HashMap<String, Object> parseInsertKalaKif(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report7020");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                String activation = object.getString("activationuser");
                hashMap.put("activationuser", object.getString("activationuser"));

                int actInt = Integer.parseInt(activation);

                if (actInt != 0) {
                    if (actInt == 1) {
                        hashMap.put("insertkalakif", object.getString("insertkalakif"));

                        hashMap.put("id", object.getString("id"));

                        hashMap.put("userid", object.getString("userid"));

                        hashMap.put("kalakifid", object.getString("kalakifid"));


                    }
                }


                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in JSONParser in 'prse8020'()->" + ex.toString());
        }
        return mHashMap;
    }

    /**
     * Activation-gated on "report7030". When the flag is 1 it returns "insertusersysmooni", "id",
     * "userid" and "kalasysmooniid", with the same merge and failure rules as the other gated
     * methods.
     */
    public HashMap<String, Object> parseInsertUserSysmooni(String stJson) {
        HashMap<String, Object> mHashMap = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(stJson);
            JSONArray jsonArray = jsonObject.getJSONArray("report7030");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                HashMap<String, Object> hashMap = new HashMap<String, Object>();

                String activation = object.getString("activationuser");
                hashMap.put("activationuser", object.getString("activationuser"));

                int actInt = Integer.parseInt(activation);

                if (actInt != 0) {
                    if (actInt == 1) {
                        hashMap.put("insertusersysmooni", object.getString("insertusersysmooni"));

                        hashMap.put("id", object.getString("id"));

                        hashMap.put("userid", object.getString("userid"));

                        hashMap.put("kalasysmooniid", object.getString("kalasysmooniid"));


                    }
                }

                mHashMap.putAll(hashMap);


            }

        } catch (Exception ex) {
            Log.i("mhmMessage", "error in JSONParser in 'prse8030'()->" + ex.toString());
        }
        return mHashMap;
    }
}
