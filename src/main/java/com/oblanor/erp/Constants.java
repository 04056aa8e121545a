/*
 * Holds shared settings for the app: network timeouts, CRUD operation codes, the preferences file
 * name, server hosts, endpoint paths, demo accounts and a shared date format. Most values are
 * constants, but SERVER_URL, rate_url, category, title and the other non-final strings can be
 * reassigned at run time and are seen by every class that reads them.
 */
package com.oblanor.erp;

import java.text.SimpleDateFormat;

public class Constants {
	/**
	 * Both timeouts are 8000; the code that uses them decides the unit.
	 */
	public static final int CONNECT_TIMEOUT = 8000;
	public static final int SOCKET_TIMEOUT = 8000;

	/**
	 * CREATE, UPDATE and DELETE are 0, 1 and 2, distinct operation codes.
	 */
	public static final int CREATE  = 0;
	public static final int UPDATE  = 1;
	public static final int DELETE  = 2;

	public static final String PREFERENCES_NAME = "cached";

	public static final String GET_EXP_PWD = "/base/init/get_app.json";
	/**
	 * Not final, so it can be repointed at run time; it starts equal to PRODUCT_URL, and the
	 * endpoint paths below all start with "/" so they append to a host with no trailing slash.
	 */
	public static String SERVER_URL = "http://erp-server.example";
	public static String HTTP_BCAST_ACTION = "com.oblanor.http.notify";
	public static final String VERIFY      = "/verify/verify.json";
	public static final String BASE_DATA   = "/base/init/base_data.json";
	public static final String ORDER       = "/order.json";
	public static final String ORDER_BRANCH = "/order/branch_create.json";
	public static final String ORDER_DEL_LINE = "/order/delete_line.json";
	public static final String ORDER_UPDATE_LINE = "/order/update_line.json";

	public static final String GET_ORDER_LOG = "/order/get_logs.json";
	public static final String STAT_ORDER = "/stat/order_stat.json";
    public static final String AUTH_URL    = "/auth.json";
	public static final String SHOP_ORDER_QUERY = "/shop/order.json";
    public static final String CHARGE      = "/charge.json";

	public static final String CHARGE_PRODUCE      = "/order_goods.json";
	public static final String INVERNTORY  = "/inventory.json";
	public static final String CRM_CUSOMER = "/crm/custom.json";
	/**
	 * CRM_COMPANY and CRM_COMPANY_CUSTOMERS hold the same path, so both reach one endpoint.
	 */
	public static final String CRM_COMPANY = "/crm/company.json";
	public static final String CRM_COMPANY_CUSTOMERS = "/crm/company.json";
	public static final String CRM_PERSONAL_CUSTOMERS = "/crm/custom/find_by_ids.json";
	public static final String CRM_PERSONAL_CUSTOMERS_ID = "/crm/custom/get_ids.json";
	public static final String DASH_BD     = "/dashboard.json";

	public static final String DEMO_URL= "http://erp-demo.example";
	public static final String PRODUCT_URL= "http://erp-server.example";

	/**
	 * PRODUCT_ClOTHES is a compile-time constant, so using it before its declaration still gives
	 * "50002", not null.
	 */
	public static final String current_app = Constants.PRODUCT_ClOTHES;
	/**
	 * Unlike the server hosts, this base URL ends with a slash, so keys appended to it must not
	 * start with one.
	 */
	public static final String UPYUN_URL = "http://images.erp-cdn.example/";
	public static String PRODUCT_CATE = "product.category";
	public static String PRODUCT_TITLE= "product.title";
	/**
	 * Mutable shared strings that start empty; whatever a class writes here is visible to all
	 * others.
	 */
	public static String category = "";
	public static String title = "";
	public static String loading = "加载中, 请稍候...";
	public static final String PRODUCT_COMMON = "50001";
	public static final String PRODUCT_ClOTHES = "50002";
	public static String  demo_user = "demo@erp-demo.example";
	public static String  shop_demo_user = "shop-demo@erp-demo.example";
	public static String  product_demo_user = "product-demo@erp-demo.example";
	/**
	 * Default rate fallback page, read by AboutActivity.onRate; shop builds override it there.
	 */
	public static String  rate_url = "http://apk.hiapk.com/html/2013/07/1669990.html";

	public static final String   PRODUCT_BRAND = "brand";
	public static final String   PRODUCT_TYPE = "i_type";
	/**
	 * Single shared instance; SimpleDateFormat is not thread-safe, so callers on different threads
	 * must not use it at the same time.
	 */
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
}
