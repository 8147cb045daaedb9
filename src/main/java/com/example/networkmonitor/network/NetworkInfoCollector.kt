/*
 * Works out the device's approximate city from public IP geolocation services and keeps display,
 * English and Chinese forms in shared volatile caches. It also has helpers that read the local
 * IPv4 address and the Wi‑Fi BSSID. fetchCityInfo, fetchEnglishCityAsync and fetchChineseCityAsync
 * each start a background thread that calls the blocking fetchFromIpWho. fetchCityInfo and
 * fetchEnglishCityAsync fall back to fetchFromGeoJs. Chinese names come from the zh-CN response or
 * from local pinyin tables via localizeZhCity and zhFromEnglish, and the one-shot onCityZhReady
 * listener runs after one is stored. onNetworkChanged clears the caches and refetches when the
 * network fingerprint changes, and formatServerNameForReport reads the caches without blocking.
 */
package com.example.networkmonitor.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.util.Log
import java.net.Inet4Address
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * One process-wide instance whose cache fields are written one at a time from several background
 * threads, so a reader can see, for example, cachedCityEn already set while cachedCityZh is still
 * "".
 */
object NetworkInfoCollector {

    private const val TAG = "NetMonGeo"

    /**
     * "Unknown Loc" acts as the unset marker: the English paths overwrite it only while it is
     * still this value, and normalizeCity treats it as empty. A successful zh-CN fetch always
     * overwrites it with the Chinese name.
     */
    @Volatile var cachedCity: String = "Unknown Loc"
    /**
     * Filled by the non-localized ipwho request or by geojs; "" means not yet known, which is what
     * fetchEnglishCityAsync checks before starting a thread.
     */
    @Volatile var cachedCityEn: String = ""
    /** 中文城市缓存；无值为 "" */
    @Volatile var cachedCityZh: String = ""
    /**
     * Holds the first two characters, uppercased, and is written even when the response has no
     * city; isChinaMainland reads it.
     */
    @Volatile var cachedCountryCode: String = ""
    /**
     * One-shot listener: notifyCityZhReady clears it before invoking it and resetGeoCache drops
     * it, so callers must register again to hear about later names.
     */
    @Volatile var onCityZhReady: (() -> Unit)? = null

    /**
     * Created on first use and shared by all fetch threads; the 8-second connect and read limits
     * bound how long each background fetch blocks.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    // ============================================================
    // 地理词典
    // ============================================================

    private val cityZhMap = mapOf(
        // === 港澳台 ===
        "Hong Kong" to "香港", "Macau" to "澳门",
        "Taipei" to "台北", "Kaohsiung" to "高雄",
        // === 中国直辖市/主要城市 ===
        "Beijing" to "北京", "Shanghai" to "上海",
        "Tianjin" to "天津", "Chongqing" to "重庆",
        "Shenzhen" to "深圳", "Guangzhou" to "广州",
        "Dongguan" to "东莞", "Foshan" to "佛山",
        "Zhuhai" to "珠海", "Zhongshan" to "中山",
        "Hangzhou" to "杭州", "Ningbo" to "宁波",
        "Nanjing" to "南京", "Suzhou" to "苏州",
        "Wuxi" to "无锡", "Wuhan" to "武汉",
        "Chengdu" to "成都", "Xi'an" to "西安",
        "Xian" to "西安", "Qingdao" to "青岛",
        "Zhengzhou" to "郑州", "Changsha" to "长沙",
        "Fuzhou" to "福州", "Xiamen" to "厦门",
        "Kunming" to "昆明", "Harbin" to "哈尔滨",
        "Shenyang" to "沈阳", "Jinan" to "济南",
        "Hefei" to "合肥", "Nanchang" to "南昌",
        "Nanning" to "南宁",
        // === 海外常见 ===
        "Singapore" to "新加坡", "Tokyo" to "东京",
        "Osaka" to "大阪", "Seoul" to "首尔",
        "Busan" to "釜山", "Bangkok" to "曼谷",
        "Jakarta" to "雅加达", "New York" to "纽约",
        "Los Angeles" to "洛杉矶", "San Jose" to "圣何塞",
        "Seattle" to "西雅图", "Chicago" to "芝加哥",
        "Dallas" to "达拉斯", "London" to "伦敦",
        "Frankfurt" to "法兰克福", "Paris" to "巴黎",
        "Amsterdam" to "阿姆斯特丹", "Sydney" to "悉尼",
        "Melbourne" to "墨尔本"
    )

    // ============================================================
    // 中国地级市字典（拼音=中文，键经 mapKey 归一化）
    // ============================================================

    private val PINYIN_ADMIN_SUFFIX = setOf("shi", "xian", "qu", "zhen", "city", "prefecture")

    /**
     * Parsed once on first access; keys pass through mapKey, so "SuZhou", "suzhou" and "Suzhou"
     * all find 苏州.
     */
    private val cnCityZhMap: Map<String, String> by lazy {
        val data = "Beijing=北京,Shanghai=上海,Tianjin=天津,Chongqing=重庆," +
            "Shijiazhuang=石家庄,Tangshan=唐山,Qinhuangdao=秦皇岛,Handan=邯郸," +
            "Xingtai=邢台,Baoding=保定,Zhangjiakou=张家口,Chengde=承德," +
            "Cangzhou=沧州,Langfang=廊坊,Hengshui=衡水," +
            "Taiyuan=太原,Datong=大同,Yangquan=阳泉,Changzhi=长治," +
            "Jincheng=晋城,Shuozhou=朔州,Jinzhong=晋中,Yuncheng=运城," +
            "Xinzhou=忻州,Linfen=临汾,Lvliang=吕梁," +
            "Hohhot=呼和浩特,Baotou=包头,Wuhai=乌海,Chifeng=赤峰," +
            "Tongliao=通辽,Ordos=鄂尔多斯,Hulunbuir=呼伦贝尔," +
            "Bayannur=巴彦淖尔,Ulanqab=乌兰察布," +
            "Shenyang=沈阳,Dalian=大连,Anshan=鞍山,Fushun=抚顺," +
            "Benxi=本溪,Dandong=丹东,Jinzhou=锦州,Yingkou=营口," +
            "Fuxin=阜新,Liaoyang=辽阳,Panjin=盘锦,Tieling=铁岭," +
            "Chaoyang=朝阳,Huludao=葫芦岛," +
            "Changchun=长春,Jilin=吉林,Siping=四平,Liaoyuan=辽源," +
            "Tonghua=通化,Baishan=白山,Songyuan=松原,Baicheng=白城," +
            "Harbin=哈尔滨,Qiqihar=齐齐哈尔,Jixi=鸡西,Hegang=鹤岗," +
            "Shuangyashan=双鸭山,Daqing=大庆,Jiamusi=佳木斯,Qitaihe=七台河," +
            "Mudanjiang=牡丹江,Heihe=黑河,Suihua=绥化," +
            "Nanjing=南京,Wuxi=无锡,Xuzhou=徐州,Changzhou=常州," +
            "Suzhou=苏州,Nantong=南通,Lianyungang=连云港,Huaian=淮安," +
            "Yancheng=盐城,Yangzhou=扬州,Zhenjiang=镇江,Taizhou=泰州,Suqian=宿迁," +
            "Hangzhou=杭州,Ningbo=宁波,Wenzhou=温州,Jiaxing=嘉兴," +
            "Huzhou=湖州,Shaoxing=绍兴,Jinhua=金华,Quzhou=衢州," +
            "Zhoushan=舟山,Lishui=丽水," +
            "Hefei=合肥,Wuhu=芜湖,Bengbu=蚌埠,Huainan=淮南," +
            "Maanshan=马鞍山,Huaibei=淮北,Tongling=铜陵,Anqing=安庆," +
            "Huangshan=黄山,Chuzhou=滁州,Fuyang=阜阳,Luan=六安," +
            "Bozhou=亳州,Chizhou=池州,Xuancheng=宣城," +
            "Fuzhou=福州,Xiamen=厦门,Putian=莆田,Sanming=三明," +
            "Quanzhou=泉州,Zhangzhou=漳州,Nanping=南平,Longyan=龙岩," +
            "Ningde=宁德," +
            "Nanchang=南昌,Jingdezhen=景德镇,Pingxiang=萍乡,Jiujiang=九江," +
            "Xinyu=新余,Yingtan=鹰潭,Ganzhou=赣州,Jian=吉安," +
            "Yichun=宜春,Shangrao=上饶," +
            "Jinan=济南,Qingdao=青岛,Zibo=淄博,Zaozhuang=枣庄," +
            "Dongying=东营,Yantai=烟台,Weifang=潍坊,Jining=济宁," +
            "Taian=泰安,Weihai=威海,Rizhao=日照,Linyi=临沂," +
            "Dezhou=德州,Liaocheng=聊城,Binzhou=滨州,Heze=菏泽," +
            "Zhengzhou=郑州,Kaifeng=开封,Luoyang=洛阳,Pingdingshan=平顶山," +
            "Anyang=安阳,Hebi=鹤壁,Xinxiang=新乡,Jiaozuo=焦作," +
            "Puyang=濮阳,Xuchang=许昌,Luohe=漯河,Sanmenxia=三门峡," +
            "Nanyang=南阳,Shangqiu=商丘,Xinyang=信阳,Zhoukou=周口," +
            "Zhumadian=驻马店," +
            "Wuhan=武汉,Huangshi=黄石,Shiyan=十堰,Yichang=宜昌," +
            "Xiangyang=襄阳,Ezhou=鄂州,Jingmen=荆门,Xiaogan=孝感," +
            "Jingzhou=荆州,Huanggang=黄冈,Xianning=咸宁,Suizhou=随州," +
            "Changsha=长沙,Zhuzhou=株洲,Xiangtan=湘潭,Hengyang=衡阳," +
            "Shaoyang=邵阳,Yueyang=岳阳,Changde=常德,Zhangjiajie=张家界," +
            "Yiyang=益阳,Chenzhou=郴州,Yongzhou=永州,Huaihua=怀化," +
            "Loudi=娄底,Xiangxi=湘西," +
            "Guangzhou=广州,Shaoguan=韶关,Shenzhen=深圳,Zhuhai=珠海," +
            "Shantou=汕头,Foshan=佛山,Jiangmen=江门,Zhanjiang=湛江," +
            "Maoming=茂名,Zhaoqing=肇庆,Huizhou=惠州,Meizhou=梅州," +
            "Shanwei=汕尾,Heyuan=河源,Yangjiang=阳江,Qingyuan=清远," +
            "Dongguan=东莞,Zhongshan=中山,Chaozhou=潮州,Jieyang=揭阳," +
            "Yunfu=云浮," +
            "Nanning=南宁,Liuzhou=柳州,Guilin=桂林,Wuzhou=梧州," +
            "Beihai=北海,Fangchenggang=防城港,Qinzhou=钦州,Guigang=贵港," +
            "Yulin=玉林,Baise=百色,Hezhou=贺州,Hechi=河池," +
            "Laibin=来宾,Chongzuo=崇左," +
            "Haikou=海口,Sanya=三亚," +
            "Chengdu=成都,Zigong=自贡,Panzhihua=攀枝花,Luzhou=泸州," +
            "Deyang=德阳,Mianyang=绵阳,Guangyuan=广元,Suining=遂宁," +
            "Neijiang=内江,Leshan=乐山,Nanchong=南充,Meishan=眉山," +
            "Yibin=宜宾,Guangan=广安,Dazhou=达州,Yaan=雅安," +
            "Bazhong=巴中,Ziyang=资阳," +
            "Guiyang=贵阳,Liupanshui=六盘水,Zunyi=遵义," +
            "Anshun=安顺,Bijie=毕节,Tongren=铜仁," +
            "Kunming=昆明,Qujing=曲靖,Yuxi=玉溪,Baoshan=保山," +
            "Zhaotong=昭通,Lijiang=丽江,Puer=普洱,Lincang=临沧," +
            "Lhasa=拉萨," +
            "Xian=西安,Tongchuan=铜川,Baoji=宝鸡,Xianyang=咸阳," +
            "Weinan=渭南,Yanan=延安,Hanzhong=汉中,Yulin2=榆林,Ankang=安康,Shangluo=商洛," +
            "Lanzhou=兰州,Jiayuguan=嘉峪关,Jinchang=金昌,Baiyin=白银," +
            "Tianshui=天水,Wuwei=武威,Zhangye=张掖,Pingliang=平凉," +
            "Jiuquan=酒泉,Qingyang=庆阳,Dingxi=定西,Longnan=陇南," +
            "Xining=西宁," +
            "Yinchuan=银川,Shizuishan=石嘴山,Wuzhong=吴忠,Guyuan=固原,Zhongwei=中卫," +
            "Urumqi=乌鲁木齐,Karamay=克拉玛依"
        // Entries that do not split into exactly two parts on "=", or that have a blank name, are
        // skipped; if a key repeats, toMap keeps the later value.
        val pairs = mutableListOf<Pair<String, String>>()
        for (entry in data.split(",")) {
            val parts = entry.split("=")
            if (parts.size == 2 && parts[0].isNotBlank()) {
                pairs.add(mapKey(parts[0].trim()) to parts[1].trim())
            }
        }
        pairs.toMap()
    }

    /**
     * Removes spaces only, not other whitespace, and lowercases, e.g. "Hong Kong" → "hongkong".
     */
    private fun mapKey(s: String): String = s.replace(" ", "").lowercase()

    /**
     * True for any ASCII string that contains a space, e.g. "Su Zhou" or "New York"; single-word
     * names such as "Shenzhen" give false.
     */
    private fun isPinyinTokenized(en: String): Boolean {
        if (!en.contains(' ') || !isAsciiOnly(en)) return false
        return true
    }

    /**
     * Drops whitespace-separated admin suffix tokens after the first token, matched
     * case-insensitively, and joins the rest without spaces, keeping their case. Example:
     * "Su Zhou Shi" → "SuZhou", while "Xian" stays "Xian".
     */
    private fun canonicalPinyin(en: String): String {
        // An empty input splits to a single blank token, which the loop skips, so the result is
        // "".
        val parts = Regex("\\s+").split(en.trim())
        val kept = mutableListOf<String>()
        for (p in parts) {
            if (p.isBlank()) continue
            val lower = p.lowercase()
            // The first token is kept even when it is a suffix word, so "Xian Shi" → "Xian" rather
            // than "".
            if (kept.isNotEmpty() && PINYIN_ADMIN_SUFFIX.contains(lower)) continue
            kept.add(p)
        }
        val sb = StringBuilder()
        for (i in kept.indices) {
            sb.append(kept[i])
        }
        return sb.toString()
    }

    /**
     * Returns "" only when nothing survives canonicalPinyin. On a miss in both tables it returns
     * its input unchanged, e.g. "Foo Bar" → "Foo Bar", so callers compare the result with their
     * input to tell a translation from an echo.
     */
    private fun zhFromEnglish(en: String): String {
        val canonical = canonicalPinyin(en)
        if (canonical.isEmpty()) return ""
        val k = mapKey(canonical)
        // The pinyin table is tried first; on a miss the overseas table is scanned.
        val hit = cnCityZhMap[k]
        if (hit != null) return hit
        // cityZhMap keys are stored unnormalized, so each one is normalized during the scan: "New
        // York" → "newyork" → 纽约, and "Xi'an" matches through its apostrophe key.
        for ((key, value) in cityZhMap) {
            if (mapKey(key) == k) return value
        }
        return en
    }

    // ============================================================
    // IP / BSSID
    // ============================================================

    fun getLocalIpAddress(context: Context): String {
        try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork ?: return "0.0.0.0"
            val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
            val addresses = linkProperties?.linkAddresses
            val ipv4 = addresses?.find {
                it.address is Inet4Address && !it.address.isLoopbackAddress
            }
            return ipv4?.address?.hostAddress ?: "0.0.0.0"
        } catch (e: Exception) { return "0.0.0.0" }
    }

    /**
     * Returns "Unknown BSSID" when there is no WifiManager or connection info, when the value is
     * empty or equals the fixed placeholder compared below, and when an exception is thrown.
     */
    fun getBSSID(context: Context): String {
        try {
            val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val bssid = wifiManager?.connectionInfo?.bssid
            if (!bssid.isNullOrEmpty() && bssid != "02:00:00:00:00:00") {
                return bssid
            }
        } catch (e: Exception) { }
        return "Unknown BSSID"
    }

    // ============================================================
    // 缓存读取
    // ============================================================

    fun getSimpleLocation(): String = cachedCity
    /**
     * Compares without case, so "cn" also counts; it is false before any fetch has set a code.
     */
    fun isChinaMainland(): Boolean = cachedCountryCode.equals("CN", ignoreCase = true)

    /**
     * Maps "", "Unknown Loc" and any casing of "unknown" to "", so callers can chain ifEmpty
     * fallbacks; one trailing 市 is removed, e.g. "苏州市" → "苏州".
     */
    private fun normalizeCity(raw: String): String {
        val city = raw.trim()
        if (city.isEmpty() || city == "Unknown Loc" || city.equals("unknown", ignoreCase = true)) {
            return ""
        }
        return if (city.endsWith("市")) city.dropLast(1) else city
    }

    /**
     * An empty string counts as not ASCII, so "" is never treated as an English name.
     */
    private fun isAsciiOnly(text: String): Boolean = text.isNotEmpty() && text.all { it.code in 0..127 }

    /**
     * A tokenized English cache that the tables translate takes priority over raw. Otherwise
     * non-ASCII raw is taken as already Chinese, and only ASCII goes through the lookup.
     */
    private fun localizeZhCity(raw: String): String {
        val en = cachedCityEn.trim()
        // The check zh != en rejects the echo that zhFromEnglish returns on a miss. Example: with
        // cachedCityEn "Su Zhou", the result is 苏州 whatever raw holds.
        if (en.isNotEmpty() && isPinyinTokenized(en)) {
            val zh = zhFromEnglish(en)
            if (zh.isNotEmpty() && zh != en) return zh
        }
        val city = normalizeCity(raw)
        if (city.isEmpty()) return ""
        // "深圳" is returned unchanged, "Shenzhen" becomes 深圳, and an unknown "Atlantis" comes back
        // as "Atlantis", so callers compare the result with their input.
        if (!isAsciiOnly(city)) return city
        return zhFromEnglish(city)
    }

    // 回调只触发一次：取出后清空再调用
    private fun notifyCityZhReady() {
        // The listener is cleared before it runs, so a listener that registers a new one during
        // its own call keeps the new registration.
        val callback = onCityZhReady
        onCityZhReady = null
        callback?.invoke()
    }

    /**
     * 预热服务器城市信息：
     *   - 若语言=中文 → 静默拉取中文缓存
     *   - 若语言=英文 → 静默拉取英文缓存
     * 此方法本身不阻塞调用线程。
     */
    fun warmupServerCity(english: Boolean) {
        // Both branches return at once when their cache is already filled, and both work on a new
        // thread.
        if (english) fetchEnglishCityAsync("speed_warmup")
        else fetchChineseCityAsync("speed_warmup")
    }

    // 中文缓存缺失时在后台补齐；ipwho 中文失败则由英文城市推导
    fun fetchChineseCityAsync(reason: String) {
        // Returns immediately when a Chinese name is already cached, so repeated calls start no
        // thread.
        if (cachedCityZh.isNotBlank()) return
        Thread {
            try {
                Log.i(TAG, "[GEO] fetch_zh reason=$reason")
                // The English name is fetched first so that the zh-CN step can check the tokenized
                // English name, and the fallback has something to localize.
                if (cachedCityEn.isBlank()) fetchFromIpWho(forceZhCn = false)
                // The local fallback runs only when the zh-CN request fails and no other thread
                // filled the Chinese cache meanwhile. It localizes the English name, or the
                // display city if there is none.
                if (!fetchFromIpWho(forceZhCn = true) && cachedCityZh.isBlank()) {
                    val zh = localizeZhCity(if (cachedCityEn.isBlank()) cachedCity else cachedCityEn)
                    if (zh.isNotBlank()) {
                        cachedCityZh = zh
                        if (cachedCity == "Unknown Loc") cachedCity = zh
                        notifyCityZhReady()
                    }
                }
            } catch (_: Exception) { }
        }.start()
    }

    /** 报告用服务器名称：有缓存直接返回，缺失时返回“未知”并在后台补齐 */
    fun formatServerNameForReport(english: Boolean): String {
        // English path: cachedCityEn first, then cachedCity. A name taken only from cachedCity
        // still starts an English fetch so the English cache gets filled.
        return if (english) {
            val city = normalizeCity(cachedCityEn).ifEmpty { normalizeCity(cachedCity) }
            if (city.isEmpty()) {
                fetchEnglishCityAsync("server_line_strict")
                "Unknown Internet Server"
            } else {
                if (cachedCityEn.isBlank()) fetchEnglishCityAsync("server_line_strict")
                "$city Internet Server"
            }
        } else {
            // Tries the Chinese cache, then the display city, then the English name, each through
            // localizeZhCity. Example: Chinese cache "" and cachedCity "Shenzhen" give "深圳互联网服务器".
            val zh = localizeZhCity(cachedCityZh).ifEmpty { localizeZhCity(cachedCity) }
                .ifEmpty { localizeZhCity(cachedCityEn) }
            if (zh.isEmpty()) {
                fetchChineseCityAsync("server_line_strict")
                "未知互联网服务器"
            } else {
                if (cachedCityZh.isBlank()) fetchChineseCityAsync("server_line_strict")
                "${zh}互联网服务器"
            }
        }
    }

    // ============================================================
    // Network change / fetch
    // ============================================================

    @Volatile private var lastNetworkFingerprint: String = ""
    /**
     * Restores every cache to its unset value and drops the pending listener; this starts no fetch
     * by itself.
     */
    fun resetGeoCache() {
        cachedCity = "Unknown Loc"; cachedCityEn = ""; cachedCityZh = ""; cachedCountryCode = ""; onCityZhReady = null
    }
    /**
     * The first call always counts as a change, because the stored fingerprint starts as "". A
     * reconnect that gives the same transport and BSSID leaves the caches untouched.
     */
    fun onNetworkChanged(context: Context) {
        val newFp = computeNetworkFingerprint(context)
        if (newFp == lastNetworkFingerprint) return
        Log.i(TAG, "[GEO] network changed: $lastNetworkFingerprint → $newFp; reset & refetch")
        lastNetworkFingerprint = newFp
        resetGeoCache()
        fetchCityInfo()
    }
    /**
     * Gives "NONE" without an active network or capabilities and "ERR" on an exception. Wi‑Fi is
     * checked before cellular and then Ethernet, and the BSSID is appended, e.g. "WIFI|<bssid>".
     */
    private fun computeNetworkFingerprint(context: Context): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as android.net.ConnectivityManager
            val active = cm.activeNetwork ?: return "NONE"
            val caps = cm.getNetworkCapabilities(active) ?: return "NONE"
            val transport = when {
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELL"
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETH"
                else -> "OTHER"
            }
            "$transport|${getBSSID(context)}"
        } catch (e: Exception) { "ERR" }
    }
    /**
     * Unlike the Async variants, this fetches whatever the caches hold. On English success a zh-CN
     * request follows only for CN; on failure geojs is tried, and it makes its own zh-CN request
     * for CN.
     */
    fun fetchCityInfo() {
        Thread {
            try {
                val ok = fetchFromIpWho(forceZhCn = false)
                if (ok) {
                    if (isChinaMainland()) fetchFromIpWho(forceZhCn = true)
                } else {
                    fetchFromGeoJs()
                }
            } catch (e: Exception) { Log.e(TAG, "fetchCityInfo fatal: ${e.message}", e) }
        }.start()
    }

    // ============================================================
    // 英文缓存异步补齐
    //   - 仅在缺失时执行；不阻塞 UI；失败静默降级
    // ============================================================
    fun fetchEnglishCityAsync(reason: String) {
        // Returns at once when an English name is cached; geojs is tried only when ipwho did not
        // fill cachedCityEn.
        if (cachedCityEn.isNotBlank()) return
        Thread {
            try {
                Log.i(TAG, "[GEO] fetch_en reason=$reason")
                fetchFromIpWho(forceZhCn = false)
                if (cachedCityEn.isBlank()) fetchFromGeoJs()
            } catch (_: Exception) { }
        }.start()
    }

    // ============================================================
    // ipwho.is 拉取（同步，供内部线程调用）
    // ============================================================

    private fun fetchFromIpWho(forceZhCn: Boolean): Boolean {
        // 系统属性 netmon.geo.ipwho 替换 ipwho.is 地址
        val base = System.getProperty("netmon.geo.ipwho", "https://ipwho.is/")
        // Runs on the caller's thread and returns true only when a city or region was found and
        // cached; the label is used only in logs.
        val url = if (forceZhCn) "$base?lang=zh-CN" else base
        val label = if (forceZhCn) "ipwho_zh-CN" else "ipwho_en"
        try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "Mozilla/5.0 Android NetworkMonitor")
                .build()
            // use closes the response on every early return inside the block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "[GEO] $label HTTP ${response.code}"); return false
                }
                val respBody = response.body ?: return false
                val body = respBody.string()
                val json = JSONObject(body)
                // A body without a success field counts as success.
                val success = json.optBoolean("success", true)
                if (!success) { Log.w(TAG, "[GEO] $label success=false"); return false }
                val rawCity = json.optString("city", "").trim()
                val rawRegion = json.optString("region", "").trim()
                val cc = json.optString("country_code", "").trim().uppercase()
                // Falls back to the region when the city is empty.
                val city = if (rawCity.isNotEmpty()) rawCity else rawRegion
                // The country code is stored before the city check, so a response with a country
                // code but no city still updates it.
                if (cc.length >= 2) cachedCountryCode = cc.substring(0, 2)
                if (city.isEmpty()) return false

                if (forceZhCn) {
                    // 英文缓存为拼音分词形式时，以拼音查表结果为准；与 zh-CN 字段不一致则改用查表结果
                    val en = cachedCityEn.trim()
                    val zhFromEn = if (en.isNotEmpty() && isPinyinTokenized(en)) {
                        // takeUnless drops "" and the unchanged echo, so an unknown English name
                        // falls back to the zh-CN field.
                        zhFromEnglish(en).takeUnless { it.isBlank() || it == en } ?: city
                    } else city
                    
                    // With a tokenized English cache, the lookup result wins over the zh-CN field.
                    // Example: en "Su Zhou" with a zh field of "苏洲" stores 苏州. Otherwise, or when
                    // the tables don't know the name, zhFromEn equals city and the field is used as is.
                    val useZh = if (zhFromEn != city) {
                        Log.w(TAG, "[GEO] zh 机翻可疑（en='$en' zh='$city'）→ 改用 '$zhFromEn'")
                        zhFromEn
                    } else {
                        city
                    }
                    // The Chinese name replaces the display city even when an English name already
                    // filled it.
                    cachedCity = useZh
                    cachedCityZh = useZh
                    notifyCityZhReady()
                } else {
                    // 写入英文缓存；仅当中文缓存为空时由英文城市推导中文
                    cachedCityEn = city
                    // An English result fills the display city only while it is still "Unknown
                    // Loc", so an earlier Chinese name is kept.
                    if (cachedCity == "Unknown Loc") cachedCity = city
                    if (cachedCityZh.isBlank()) {
                        val zh = localizeZhCity(city)
                        // Skips storing when localizeZhCity echoes its input, e.g. "Atlantis", so
                        // the Chinese cache never holds an untranslated name from this path.
                        if (zh.isNotBlank() && zh != city) {
                            cachedCityZh = zh
                            notifyCityZhReady()
                        }
                    }
                }
                Log.i(TAG, "[GEO] $label OK city=$cachedCity cityEn=$cachedCityEn cc=$cachedCountryCode")
                return true
            }
        } catch (e: Exception) {
            Log.w(TAG, "[GEO] $label exception: ${e.message}"); return false
        }
    }

    // ============================================================
    // geojs 兜底：写入英文缓存，必要时推导中文；中国大陆再拉取 ipwho 中文
    // ============================================================
    private fun fetchFromGeoJs(): Boolean {
        // Used as the fallback for ipwho; this path never reads a success flag, only the HTTP
        // status and the city or region fields.
        try {
            val request = Request.Builder()
                .url(System.getProperty("netmon.geo.geojs", "https://get.geojs.io/v1/ip/geo.json"))
                .header("Accept", "application/json").build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "[GEO] geojs HTTP ${response.code}"); return false
                }
                val respBody = response.body ?: return false
                val body = respBody.string()
                val json = JSONObject(body)
                val city = json.optString("city", "").trim().ifEmpty {
                    json.optString("region", "").trim()
                }
                val cc = json.optString("country_code", "").trim().uppercase()
                if (cc.length >= 2) cachedCountryCode = cc.substring(0, 2)
                // As with ipwho, the country code is stored even when no city is found.
                if (city.isEmpty()) return false

                cachedCityEn = city
                if (cachedCity == "Unknown Loc") cachedCity = city
                if (cachedCityZh.isBlank()) {
                    val zh = localizeZhCity(city)
                    if (zh.isNotBlank() && zh != city) {
                        cachedCityZh = zh
                        notifyCityZhReady()
                    }
                }
                Log.i(TAG, "[GEO] geojs OK city=$cachedCity cityEn=$cachedCityEn cc=$cachedCountryCode")
                // The zh-CN request runs on this same thread before returning true, so for CN its
                // result can replace the display city with the Chinese name.
                if (isChinaMainland()) fetchFromIpWho(forceZhCn = true)
                return true
            }
        } catch (e: Exception) {
            Log.w(TAG, "[GEO] geojs exception: ${e.message}"); return false
        }
    }
}
