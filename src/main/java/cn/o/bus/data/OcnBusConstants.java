/*
 * Static constants shared across the app: SharedPreferences keys, numeric request codes, server
 * URL templates, and city and province tables. The URL templates use positional specifiers such as
 * %1$s, filled by String.format by index; templates without a specifier are used as they stand.
 * The request codes REQ_* run from 1 to 15 with no repeats, so each tags one request type. The two
 * province tables list the same 33 names in the same order, so strArrProv[i] equals
 * province[i][1].
 */
package cn.o.bus.data;

public class OcnBusConstants {
    /**
     * Base address; the API templates below spell the host out in full rather than building on
     * this field.
     */
    public static final String host = "http://api.transit.example";
    public static final String host22 = "http://10.10.8.193:8070";
    /**
     * Key string, not a value: the screen height is stored and read under HEIGHT.
     */
    public static final String STR_SCREEN_HEIGHT = "HEIGHT";//屏幕高度的保存字串
    /**
     * Width counterpart of STR_SCREEN_HEIGHT.
     */
    public static final String STR_SCREEN_WIDTH = "WIDTH";//屏幕宽度的保存字串

    /**
     * 获取城市位置及数据SharedPreferences保存key值
     */
    //保存的城市ID
    public static final String CURRENT_CITY_ID = "CURRENT_CITY_ID";
    /**
     * Every key in this group equals its own constant name. Changing a value would orphan data
     * already saved under the old key.
     */
    public static final String CURRENT_CITY_NAME = "CURRENT_CITY_NAME";
    //当前坐标经纬度保存
    public static final String CURRENT_LAT = "CURRENT_LAT";
    /**
     * Longitude partner of CURRENT_LAT; the two keys must stay distinct or one coordinate
     * overwrites the other.
     */
    public static final String CURRENT_LNG = "CURRENT_LNG";
    //所有城市数据的保存
    public static final String All_CITY_NAME = "All_CITY_NAME";
    /**
     * Paired with All_CITY_NAME to store the whole city list.
     */
    public static final String All_CITY_ID = "All_CITY_ID";
    //获取第一次取地图
    public static final String GET_FIRST_TIME_STAT = "GET_FIRST_TIME_STAT";

    /**
     * 根据经纬度获取城市
     */
    public static final int REQ_CITY_BY_COOR = 1;

    /**
     * 获取所有城市
     */
    public static final int REQ_ALL_CITY = 2;

    /**
     * 获取所在省的所有城市
     */
    public static final int REQ_GET_CITY = 3;
    /**
     * 根据start和end点获取点名字列表
     */
    public static final int REQ_SITE_NAME_LIST = 4;
    /**
     * 初步检索
     */
    public static final int REQ_TWO_POINT_SEARCH = 5;
    /**
     * 根据模糊输入检索后的线路
     */
    public static final int REQ_LINE_FUZZY = 6;
    /**
     * 根据模糊输入检索后的站点
     */
    public static final int REQ_SITE_FUZZY = 7;
    /**
     * 获取附近站点
     */
    public static final int REQ_AROUND_SITE = 8;
    /**
     * 根据附近站点获取列表
     */
    public static final int REQ_AROUND_SITE_LIST = 9;
    /**
     * 地铁检索
     */
    public static final int REQ_SUBWAY_SEARCH = 10;
    /**
     * 检测版本更新
     */
    public static final int REQ_CHECK_VERSION = 11;
    /**
     * 提交反馈
     */
    public static final int REQ_FEEDBACK = 12;
    /**
     * 根据站名查询该站所能换乘的路线
     */
    public static final int REQ_SITE_DETAIL = 13;
    /**
     * 根据线路id查询该条线路
     */
    public static final int REQ_LINE_DETAIL = 14;
    /**
     * 两点反向查询
     */
    public static final int REQ_TWO_POINT_REVERSE_SEARCH = 15;
    /**
     * 公交网站地址
     */
    public static final String OcnBusWebSiteApi = "http://web.transit.example/ss/index.html";
    /**
     * 微博地址
     */
    public static final String OcnWebMblogApi = "http://e.weibo.com/transitapp";
    /**
     * 检测版本更新
     */
    public static final String CheckVersionApi = "http://api.transit.example/version.shtml?act=checkVersion&t=json&version=%1$s&plat=ANDROID_TRAFFIC";
    /**
     * 下载最新版本
     */
    public static final String DownLoadNewVersionApi = "http://api.transit.example/version.shtml?act=download&plat=ANDROID_TRAFFIC";
    /**
     * 提交反馈
     */
    public static final String FeedbackSubmitApi = "http://api.transit.example/quanuser.shtml?act=feedbackSubmit&content=%1$s&email=%2$s";
    /**
     * 地铁信息
     */
    public static final String TrafficSubWaySearchApi = "http://api.transit.example/traffic.shtml?act=trafficSubWaySearch&t=json&startName=%1$s&endName=%2$s&cityId=%3$s";
    /**
     * 根据id查询该站点详细
     */
    public static final String TrafficPointSearchApi = "http://api.transit.example/traffic.shtml?act=trafficPointSearch&t=json&id=%1$s";
    /**
     * 模糊查有什么线的相关信息
     */
    public static final String TrafficLineFuzzySearchApi2 = "http://api.transit.example/traffic.shtml?t=json&act=trafficLineFuzzySearch2&name=%1$s&diretion=%2$s&cityId=%3$s";
    /**
     * 根据名字和cityId获取该站点的相关信息
     */
    public static final String TrafficPointFuzzySearchApi = "http://api.transit.example/traffic.shtml?t=json&act=trafficPointFuzzySearch&name=%1$s&cityId=%2$s";
    /**
     * 根据名字和cityId获取该站点的相关信息
     */
    public static final String TrafficPointFuzzySearchApi2 = "http://api.transit.example/traffic.shtml?t=json&act=trafficPointFuzzySearch&name=%1$s&cityId=%2$s&type=%3$s";
    /**
     * 根据起点坐标和终点名字两点检索
     */
    public static final String TrafficPosPointSearchApi = "http://api.transit.example/traffic.shtml?t=json&act=trafficTwoPointSearch&startLng=%1$s&startLat=%2$s&endName=%3$s";
    /**
     * Mirror of TrafficPosPointSearchApi: the start is given by name and the end by coordinates,
     * with longitude at %2$s before latitude at %3$s.
     */
    public static final String TrafficPosPointSearchApi2 = "http://api.transit.example/traffic.shtml?t=json&act=trafficTwoPointSearch&startName=%1$s&endLng=%2$s&endLat=%3$s";
    /**
     * Takes eleven positional arguments: the start group is 1 to 5, the end group 6 to 10, and the
     * city id comes last. String.format inserts them unescaped, so names with spaces or non-ASCII
     * characters need URL encoding first.
     */
    public static final String TrafficTwoPointSearchApi = "http://api.transit.example/traffic.shtml?t=json&act=trafficTwoPointSearch&startId=%1$s&startName=%2$s&startType=%3$s&startX=%4$s&startY=%5$s&endId=%6$s&endName=%7$s&endType=%8$s&endX=%9$s&endY=%10$s&cityId=%11$s";
    /**
     * Has no placeholders and is used as is, unlike CityDataApi, which narrows the list by
     * province.
     */
    public static final String GetAllCityApi = "http://api.transit.example/shenbian.shtml?t=json&act=cityList";
    /**
     * Arguments go in the order lng, lat, cityId, dist, type. Swapping lng and lat still gives a
     * valid URL, but for a different point.
     */
    public static final String TrafficNearbyStations = "http://api.transit.example/traffic.shtml?t=json&act=trafficNearbyStations&lng=%1$s&lat=%2$s&cityId=%3$s&dist=%4$s&type=%5$s";
    /**
     * Longitude comes first, as in the other coordinate templates.
     */
    public static final String CityByCoorApi = "http://api.transit.example/shenbian.shtml?t=json&act=cityByCoor&lng=%1$s&lat=%2$s";
    public static final String CityDataApi = "http://api.transit.example/shenbian.shtml?t=json&act=cityList&province=%1$s";
    /**
     * Ends with '&' so a caller can append further key=value pairs directly; it carries no act
     * parameter of its own.
     */
    public static final String ShenBianHost = "http://api.transit.example/shenbian.shtml?t=json&";
    /**
     * Its only argument is the city id.
     */
    public static final String SubWayInfoUrl = "http://api.transit.example/traffic.shtml?t=json&act=listAllSubway&cityId=%1$s";
    /**
     * Unlike the other traffic calls, it has no t=json parameter.
     */
    public static final String SubWayLineMapUrl = "http://api.transit.example/traffic.shtml?act=subwayMap&cityId=%1$s";
    /**
     * Takes the line id, then the city id.
     */
    public static final String LineDetailApi = "http://api.transit.example/traffic.shtml?t=json&act=trafficLineSearch2&id=%1$s&cityId=%2$s";
    /**
     * 当前可提供公交服务的城市
     */
    public static final String[] busCitys = {"广州", "深圳", "北京", "上海", "天津", "杭州", "武汉", "成都", "苏州"};
    /**
     * Has the same length as busCitys (9), so an index valid in one is valid in the other; the two
     * must change together.
     */
    public static final String[] busCityIds = {"6", "7", "2", "4", "3", "173", "207", "267", "161"};

    /**
     * A subset of busCitys: seven of its names, leaving out 杭州 and 苏州.
     */
    public static final String[] metroCitys = {"广州", "深圳", "北京", "上海", "天津", "武汉", "成都"};

    /**
     * Seven ids in metroCitys order; each equals the busCityIds entry for the same name, e.g. 广州
     * is 6 in both.
     */
    public static final String[] metroCityIds = {"6", "7", "2", "4", "3", "207", "267"};

    /**
     * Preference key whose value differs from the constant name, unlike the location keys above.
     */
    public static final String SEARCH_HISTORY = "OCNBUS_SEARCH_HISTORY";
    /**
     * 省份
     */
    public static final String[][] province = {
            {"BEIJING", "北京"},//0
            {"TIANJIN", "天津"},//1
            {"SHANGHAI", "上海"},//2
            {"CHONGQING", "重庆"},//3
            {"HEILJ", "黑龙江"},//4
            {"JILIN", "吉林"},//5
            {"LIAONING", "辽宁"},//6
            {"NEIMG", "内蒙古"},//7
            {"HEBEI", "河北"},//8
            {"SHANDONG", "山东"},//9
            {"SHANXI", "山西"},//10
            {"SHAN_XI", "陕西"},//11
            {"HENAN", "河南"},//12
            {"ANHUI", "安徽"},//13
            {"JIANGSU", "江苏"},//14
            {"ZHEJIANG", "浙江"},//15
            {"JIANGXI", "江西"},//16
            {"HUBEI", "湖北"},//17
            {"HUNAN", "湖南"},//18
            {"FUJIAN", "福建"},//19
            {"GUANGDONG", "广东"},//20
            {"GUANGXI", "广西"},//21
            {"HAINAN", "海南"},//22
            {"SICHUAN", "四川"},//23
            {"YUNNAN", "云南"},//24
            {"GUIZHOU", "贵州"},//25
            {"GANSU", "甘肃"},//26
            {"NINGXA", "宁夏"},//27
            {"XINJIANG", "新疆"},//28
            {"XIZANG", "西藏"},//29
            {"QINGHAI", "青海"},//30
            {"HANGKONG", "香港"},//31
            {"MACAU", "澳门"}};//32
    /**
     * 省份
     */
    public static final String[] strArrProv = {
            "北京",//0
            "天津",//1
            "上海",//2
            "重庆",//3
            "黑龙江",//4
            "吉林",//5
            "辽宁",//6
            "内蒙古",//7
            "河北",//8
            "山东",//9
            "山西",//10
            "陕西",//11
            "河南",//12
            "安徽",//13
            "江苏",//14
            "浙江",//15
            "江西",//16
            "湖北",//17
            "湖南",//18
            "福建",//19
            "广东",//20
            "广西",//21
            "海南",//22
            "四川",//23
            "云南",//24
            "贵州",//25
            "甘肃",//26
            "宁夏",//27
            "新疆",//28
            "西藏",//29
            "青海",//30
            "香港",//31
            "澳门"};// 32
}
