/*
 * Shows a notification list built from the "api/notification" feed merged with rows saved in the
 * local notification log database. reloadData fetches the feed. On success it prunes the log,
 * drops geofence, ibeacon and pull entries from the feed, and merges in up to 200 logged entries.
 * It then sorts the result newest first and hands it to MyAdapter. onViewCreated must run before
 * the feed arrives so that the adapter exists. Tapping a row opens its first link, and binding a
 * row sends a one-time open event per entry id.
 */
package li.yapp.sdk.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.NonNull
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import io.reactivex.functions.Consumer

import java.util.Date

import li.yapp.sdk.R
import li.yapp.sdk.config.YLDefaultManager
import li.yapp.sdk.database.YLNotificationLog
import li.yapp.sdk.model.YLAnalytics
import li.yapp.sdk.model.YLRedirectConfig
import li.yapp.sdk.model.gson.YLCommonEntry
import li.yapp.sdk.model.gson.fragmented.YLNotificationJSON
import li.yapp.sdk.module.GlideApp
import li.yapp.sdk.rx.request.RequestObservable
import li.yapp.sdk.support.YLGlideSupport
import li.yapp.sdk.util.YLAPIUtil
import li.yapp.sdk.util.YLGsonUtil
import li.yapp.sdk.util.YLISO8601Date
import li.yapp.sdk.view.YLCustomView

@Suppress("unused")
class YLNotificationFragment : YLBaseFragment() {
    private var adapter: MyAdapter?=null
    /**
     * Rows without links, or with an empty link list, do nothing. The click is also ignored when
     * onViewCreated never created an adapter.
     */
    private val onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        Log.d(TAG,"[onItemClick] parent=$parent, view=$view, position=$position, id=$id")
        val adapter = this.adapter ?: return@OnItemClickListener
        val item = adapter.getItem(position)
        if (item is YLNotificationJSON.Entry) {
            item.link?.let { link ->
                if (!link.isEmpty()) {
                    val firstLink = link[0]
                    val uri = Uri.parse(firstLink._href ?: "")

                    // An HTML link opens through an ACTION_VIEW intent. Any other link type is
                    // routed through YLRedirectConfig using the whole entry.
                    if (firstLink._type == "text/html") {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    } else {
                        YLRedirectConfig.from(this@YLNotificationFragment).entry(item as YLCommonEntry).redirect()
                    }

                    // The detail event needs an updated date, so entries without one open but are
                    // not tracked.
                    item.updated?.let { d ->
                        activity?.let { YLAnalytics.sendEventForNotificationDetail(it, item.summary, d) }
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG,"[onCreateView] inflater=$inflater, container=$container, savedInstanceState=$savedInstanceState")
        val rootView = inflater.inflate(R.layout.fragment_notification, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG,"[onViewCreated] view=$view, savedInstanceState=$savedInstanceState")
        YLCustomView.customFragmentView(this, view)

        val listView = view.findViewById<ListView>(R.id.list) ?: return
        // The adapter stays null when there is no context. In that case the list has no adapter
        // and clicks return early.
        adapter = context?.let { MyAdapter(it) }

        listView.adapter = adapter
        listView.dividerHeight = 0
        listView.setOnItemClickListener(onItemClickListener)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG,"[onActivityCreated] savedInstanceState=$savedInstanceState")
        // Runs after onViewCreated, so the success callback normally finds the adapter already
        // attached.
        reloadData()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG,"[onResume]")
        // Rebinds the visible rows on return, which reruns getView and its open-event check.
        adapter?.notifyDataSetChanged()
    }

    override fun reloadData() {
        super.reloadData()
        Log.d(TAG,"[reloadData]")
        val context = this.context ?: return
        val url = YLAPIUtil.getAbsoluteUrl(context, "api/notification")
        Log.d(TAG,"[getNotificationEntryListObservable]")
        setRequestObservable(RequestObservable<YLNotificationJSON>(url, YLNotificationJSON::class.java, Consumer { json ->
            Log.d(TAG,"[getNotificationEntryListObservable][success] json=$json")
            // Context is read again because the response can arrive after the fragment has
            // detached.
            val context = this.context ?: return@Consumer
            val entryList = json?.feed?.entry ?: return@Consumer
            // プッシュ通知データをLogDBとログデータから削除
            val pushIds = HashSet<String>()
            // Maps each push-category feed entry to its log row id. Entries with no category count
            // as non-push.
            getNotificationLogIds(context).let r@{ map ->
                entryList.filter { it.category?.any { it._term == "push" } ?: false }.forEach {
                    val id = it.id ?: return@forEach
                    map[id]?.let { pushIds.add(it) }
                }
            }
            // Push entries are removed from the log because the feed already carries them, so only
            // the feed copy is shown.
            deleteNotificationLogs(context, pushIds)
            // フィードに含まれないデータをLogDBから削除
            getNotificationLogIds(context).let r@{ map ->
                map.filter{ e -> entryList.none { it.id == e.key } }.values.toSet().let {
                    deleteNotificationLogs(context, it)
                }
            }

            // geofence/ibeacon/pull のデータを除外
            Log.d(TAG,"[removeIgnoreType] entryList=$entryList")
            // Entries with no category are kept. A geofence entry that still has a log row is
            // added back from the log by getMergedEntryList, because its id is no longer in
            // addList.
            val addList = entryList.filter { it.category?.none { it._term == "geofence" || it._term == "ibeacon" || it._term == "pull" } ?: true }
            // ログから取得したオブジェクトをリストのコンテントにセットし更新
            adapter?.entries = getMergedEntryList(context, addList)
            adapter?.notifyDataSetChanged()
            // アナリティクスにIDを送信 (スクロールメニューから飛んできた場合は送信しない)
            tabbarEntry?.title?.let { title ->
                json.feed?.id?.let { id ->
                    Log.d(TAG,"[sendScreenTrackingForNotification] title=$title, id=$id")
                    // Screen tracking is skipped only when the SCROLL_MENU argument is true. It
                    // also needs both a tab title and a feed id.
                    if (arguments?.getBoolean("SCROLL_MENU", false) != true) {
                        activity?.let { YLAnalytics.sendScreenTrackingForNotification(it, title, id) }
                    }
                }
            }
        }, Consumer { error ->
            Log.e(TAG, "[getNotificationEntryListObservable][error] error.message=${error?.message}", error)
            // A failed request only shows a toast, and the list keeps its previous entries.
            context?.let { Toast.makeText(it, R.string.no_data_found, Toast.LENGTH_LONG).show() }
        }))
    }

    @SuppressLint("Recycle")
    protected fun getMergedEntryList(context: Context, entryList: List<YLNotificationJSON.Entry>): List<YLNotificationJSON.Entry> {
        Log.d(TAG,"[getMergedEntryList] entryList=$entryList")
        val list = entryList.toMutableList()
        val ids = LinkedHashSet<String>()
        entryList.forEach { it.id?.let { ids.add(it) }}
        YLNotificationLog(context).readableDatabase?.use { db ->
            db.query("notifications", arrayOf("id", "entry", "updated_at"), null, null, null, null, "id desc", "200")?.use { c ->
                if (c.moveToFirst()) {
                    do {
                        val jsonEntry = c.getString(c.getColumnIndex("entry"))
                        val updatedTime = c.getString(c.getColumnIndex("updated_at"))
                        // Rows lacking entry JSON or a timestamp are skipped. Inside do-while,
                        // continue still runs c.moveToNext().
                        if (jsonEntry.isNullOrEmpty() || updatedTime.isNullOrEmpty()) continue

                        val content = YLGsonUtil.gson().fromJson(jsonEntry, YLNotificationJSON.Entry::class.java)
                        val updated = YLISO8601Date.parse(updatedTime)
                        // The stored updated_at replaces whatever date the saved JSON held.
                        content.updated = updated.date
                        val id = content.id
                        if (!id.isNullOrEmpty() && !ids.contains(id)) {
                            list.add(content)
                            ids.add(id)
                        }
                    } while (c.moveToNext())
                }
            }
        }

        if (list.size > 1) {
            // Entries without a date sort as the epoch, so they fall to the end. For example,
            // dates of 2, null and 5 become 5, 2, null.
            list.sortByDescending { it.updated ?: Date(0) }
        }
        return list.toList()
    }

    internal class MyAdapter(private val context: Context) : BaseAdapter() {
        private val tag = MyAdapter::class.java.simpleName
        /**
         * Replaced wholesale by reloadData, followed by notifyDataSetChanged.
         */
        var entries: List<YLNotificationJSON.Entry> = emptyList()
        override fun getCount(): Int {
            return entries.size
        }
        override fun getItem(position: Int): Any {
            return entries[position]
        }
        override fun getItemId(position: Int): Long {
            // Ids are positions, so they change whenever entries are replaced.
            return position.toLong()
        }
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            Log.d(tag, "[getView] position=$position, convertView=$convertView, parent=$parent")
            var convertView = convertView
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.cell_notification, parent, false)
            }
            // Recycled rows keep the previous entry's image, icon and date, which is why each is
            // reset before filling.
            val imageView = convertView!!.findViewById<ImageView>(R.id.imageView)
            val titleText = convertView.findViewById<TextView>(R.id.titleText)
            val descriptionText = convertView.findViewById<TextView>(R.id.descriptionText)
            val dateView = convertView.findViewById<TextView>(R.id.dateView)
            val iconImageView = convertView.findViewById<ImageView>(R.id.iconImageView)
            val entry = entries[position]

            // 画像のクリーン
            imageView?.setImageDrawable(null)
            // タイトルのセット
            titleText?.text = entry.title
            // 詳細のセット
            descriptionText?.text = entry.summary
            // 通知日時を表示
            dateView?.text = ""
            iconImageView?.setImageDrawable(null)

            // An empty formatted string leaves the date blank.
            entry.updated?.let { YLISO8601Date.getDateStringSeparateSlash(it) }?.let {
                if (it.isNullOrEmpty()) return@let
                dateView?.text = it
            }

            //  カテゴリーによってiconの表示を変える
            entry.category?.getCategoryValue(context, "notification?type")?.let { type ->
                val url = when (type) {
                    "geofence" -> YLAPIUtil.getAbsoluteUrl(context, "static/2x/icon/07-map-marker.png")
                    "ibeacon" -> YLAPIUtil.getAbsoluteUrl(context, "static/2x/icon/275-broadcast.png")
                    else -> null
                }
                url?.let {
                    GlideApp.with(context).load(it).into(iconImageView!!)
                }
            }

            // 画像のセット
            entry.content?._src?.let { src ->
                YLGlideSupport.with(context).fitCenter(imageView, src, entry.getContentImageSize(context))
            }

            // アナリティクスにIDを送信
            entry.id?.let { id ->
                with(YLDefaultManager.getInstance(context)) {
                    // A stored time of 0 means no open event has been recorded yet for this push
                    // id.
                    if (getLastNotificationTime("push", id) == 0L) {
                        // The activity is taken from the context itself, or from a wrapper's base
                        // context.
                        val activity = when (context) {
                            is Activity -> context
                            is ContextWrapper -> context.baseContext as? Activity
                            else -> null
                        }
                        activity?.let { activity ->
                            val updated = entry.updated ?: return@let
                            YLAnalytics.sendEventForNotificationOpen(activity, entry.summary, updated)
                            // Recording the time after sending makes later binds skip this id.
                            setLastNotificationTime("push", id, System.currentTimeMillis())
                        }
                    }
                }
            }

            return convertView
        }
    }

    companion object {
        private const val TAG = "YLNotificationFragment"
        @SuppressLint("Recycle")
        @NonNull
        private fun getNotificationLogIds(context: Context): MutableMap<String, String> {
            val map = mutableMapOf<String, String>()

            YLNotificationLog(context).readableDatabase?.use { db ->
                db.query("notifications", arrayOf("id", "entry"), null, null, null, null, "id desc", "200")?.use { c ->
                    if (c.moveToFirst()) {
                        do {
                            val id = c.getInt(c.getColumnIndex("id"))
                            map[c.getString(c.getColumnIndex("entry")).takeIf { !it.isNullOrEmpty() }?.let {
                                YLGsonUtil.gson().fromJson(it, YLNotificationJSON.Entry::class.java).id
                            }?.takeIf { it.isNotEmpty() }?: continue] = id.toString()
                        } while (c.moveToNext())
                    }
                }
            }

            return map
        }

        /**
         * Deletes one row per id with a bound parameter. An empty set deletes nothing.
         */
        private fun deleteNotificationLogs(context: Context, ids: Set<String>) {
            YLNotificationLog(context).readableDatabase?.use { db ->
                ids.forEach {
                    db.delete("notifications", "id = ?", arrayOf(it))
                }
            }
        }
    }
}
