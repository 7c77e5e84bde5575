/*
 * Holds the server base addresses and the endpoint URLs built from them for the mobile client. The
 * base fields start with built-in defaults, and the static block calls reset() once, so every
 * endpoint field is filled as soon as the class loads. init() overwrites the bases from stored
 * settings and one shared preference, applies fallbacks for empty values, and calls reset() again
 * to rebuild every endpoint. Endpoints are plain concatenated strings, so changing a base field
 * alone leaves them stale until reset() runs. The int constants are fixed display and platform
 * flags that reset() does not touch.
 */
package com.minonix.iportal.util;

/**
 * URL类
 */
public class Urls {
		/**
		 * Default port; init() replaces it with the number after the colon in the "im_host"
		 * setting.
		 */
		public static int XMPP_PORT=5222;

		/**
		 * URL_APPManger and APP_URL start with the same default, and init() assigns URL_APPManger
		 * = APP_URL, so the two stay equal after init().
		 */
		public static String URL_APPManger="http://m.campus.example";
		public static String APP_URL ="http://m.campus.example";
		
		/**
		 * Computed once from the default base while the class initializes; reset() recomputes it,
		 * so after init() it follows the stored "app_url" value.
		 */
		public static String URL_APPManger_InitConfig = URL_APPManger+"/mobile/initClientConfig.mo";

		/**
		 * Base for the article create, edit, delete and state endpoints; init() also uses it as
		 * the fallback for PUBSERVER_URL when "publishServerUrl" is empty.
		 */
		public static String Host = "http://203.0.113.176:82";
		public static String PUBSERVER_URL = "http://203.0.113.176:80";
		public static String MI_HOST = "http://mi.campus.example";
		/**
		 * reset() uses UCP_URL only for the two group-send endpoints; init() falls back to MI_HOST
		 * when the "ucp_url" setting is empty.
		 */
		public static String UCP_URL = "http://mi.campus.example";

		/**
		 * After init() this holds only the host part; the stored "im_host" setting carries host
		 * and port together.
		 */
		public static String XMPP_IP = "203.0.113.175";
		public static String MESSAGE_SERVER = "http://203.0.113.175";

		/**
		 * reset() never reads this, so init() is the only place that changes it, from
		 * "loginUrlPrefix".
		 */
		public static String IDS_Login_Url = "http://203.0.113.173:8080/cas/login";
		/**
		 * Static field initializers run in textual order, so this copies MI_HOST's default at load
		 * time; later changes to MI_HOST do not reach it until init() reassigns it.
		 */
		public static String UCP_SERVER_URL = MI_HOST;

		public static int HTTPPORT = 7831;

		private static String ip;
		
		//是否有新消息时，显示通讯录VIEW，客户端消息自适应跳转时用到
		public static final int NeedContact = 1;
		//是否有新消息时，进入通讯录TAB首界面时是否同时显示消息页面
		public static final int NeedMsg = 1;//1 同时显示，0不同时显示
		
		/**
		 * 查看联系人时是否显示为索引卡样式1, 或者名片夹样式0
		 */
		public static final int ContactShowType = 0;
		/**
		 * 查看微站/R2时显示的样式，名片夹样式0，静动脉样式1
		 */
		public static final int IndexCardType = 1;
		/**
		 * 查看应用时显示的样式，APP应用首界面的BadgeView样式0，或者索引卡样式1
		 */
		public static final int IndexBarType = 1;
		
		/**
		 * 查看微站/R2时显示的样式，新样式0，IPORTAL移动平台旧样式1
		 */
		public static final int RssShowType = 1;
		
		/**
		 * 用户别样式，表示平台类型的值， 该值不要随便修改
		 */
		public static final int TargetType =101;
		/**
		 * 查看微站/R2时显示的样式，导航栏样式0，静动脉样式1
		 */
		public static final int NaviShowType = 1;
		/**
		 * 查看个人信息时的显示样式，一班样式0，IPORTAL移动平台旧样式1
		 * */
		public static final int userRightBarType = 1;
		/**
		 * 用户未读信息的新页面是否显示
		 */
		public static final int UserNewMsgPage = 1;
		/**
		 * 是否显示新版应用中心向新手用户推荐的应用，切换列表样式
		 */
		public static final int NewAppType = 0;
		/**
		 * 应用是否删除的标志
		 */
		public static final int AppItemHasDelete = 1;
		/**
		 * 是否一班客户端的标志
		 */
		public static final int YiBan = 0;

		/**
		 * This field and the endpoint fields after it have no initializer; reset() assigns each
		 * one as a base address plus a fixed path.
		 */
		public static String MoveFriend_URL;

		public static String DeleteFriend_URL;

		public static String AddGroup_URL;

		public static String DeleteGroup_URL;

		public static String DeleteGroups_URL;

		public static String Get_Dept_User_URL;

		public static String Check_Dept_User_URL;

		public static String CreateArticle_URL;

		public static String UpdateArticle_URL;

		public static String DeleteArticle_URL;

		public static String MyApp_App_URL;

		public static String Add_MyFavorite_URL;

		public static String Get_MyFavorite_URL;

		public static String Delete_MyFavorite_URL;

		public static String MyFavorite_Detail_Url;

		public static String MyFavorite_IsFavor_Url;

		public static String GetNavigationRss_URL;

		public static String GetSysNavigationRss_URL;

		public static String AddNavigationRss_URL;

		public static String DeleteNavigationRss_URL;

		public static String GetRssColumnsFirstNew_URL;

		public static String GetRssColumnsNews_URL;

		public static String GetSubFoldersAndArticlesByFolderId_URL;

		/** 默认站点 */
		public static String Default_Site_URL;

		/** 默认栏目 */
		public static String Default_HomePageArticle_URL;

		public static String Site_URL;

		/** 文章站点 */
		public static String Article_Site_URL;

		public static String ColumnBySiteId_URL;

		public static String ColumnByParentId_URL;

		public static String ArticlesByColumnId_URL;

		public static String CommentsByArticleId_URL;

		public static String AppsCommentsByArticleId_URL;

		public static String GetArticleById_URL;

		public static String GetContacts_URL;

		public static String GetSubContacts_URL;

		public static String GetContactUsers_URL;

		public static String CreateCommentByArticleId_URL;

		
		public static String CreateCommentNoUserByArticleId_URL;
		
		public static String CreateFeedBack_URL;
		
		public static String UpdateArticleState_URL;

		public static String CheckForUpdate_App_URL;
		
		public static String Secret_CheckForUpdate_App_URL;

		public static String Get_App_Valid_Code;

		public static String GetEmailWarn_URL;

		public static String SaveEmailWarn_URL;
		
		public static String AddUserRemark_URL;
		
		/**
		 * Stays null until init() reads "mi_sll"; while it is null or empty, the login,
		 * serial-login and device-id endpoints are built on MI_HOST instead.
		 */
		public static String MI_HOST_SSL;
		
		public static String Serial_Login;
		
		public static String SERIAL_UNBINDDEVICE;
		
		public static String SERIAL_VITIATEDEVICE;
		
		public static String Get_Logined_User_URL;
		
		public static String SaveErrorLog_URL;
		
		/**
		 * 获取优先排序的应用列表
		 */
		public static String Query_Apps_URL;

		/**
		 * 根据类型分页获取应用列表
		 */
		public static String Query_Apps_Like_URL;

		/**
		 * 首页更多
		 */
		public static String Query_Index_App_URL;

		/**
		 * 应用分类更多
		 */
		public static String Query_Category_ReApp_URL;
		
		public static String Query_Chat_Message_URL;
		
		public static String Query_User_By_Id_URL;
		
		public static String Query_Friend_List_URL;
		
		public static String Update_Friend_By_Id_URL;
		
		public static String Check_Friend_By_Id_URL;
		
		public static String ParseUserPhoto_URL;

		public static String CheckBlack_URL;
		
		public static String Delete_Chat_Message_URL;
		
		public static String CheckAppExist_Url;

		/**
		 * 获取优先排序的应用列表,无需登陆
		 */
		public static String Query_Apps_Anony_URL;

		/**
		 * 根据类型/分类分页获取应用列表
		 */
		public static String Query_Apps_Like_Anony_URL;

		/**
		 * 首页更多
		 */
		public static String Query_Index_App_Anony_URL;

		/**
		 * 应用分类更多,无需登陆
		 */
		public static String Query_Category_ReApp_Anony_URL;
		
		/**
		 * 查询应用分类
		 */
		public static String Query_App_Category_URL;

		/**
		 * 查询应用详情
		 */
		public static String Query_AppDetails_URL;

		/**
		 * 安装应用
		 */
		public static String Install_App_URL;

		public static String Query_Column_Rss_URL;
		
		public static String Sort_Navigation_Rss_URL;
		
		public static String CommentAndRank_App_URL;
		
		public static String Get_App_Component_URL;

		public static String FavoriteContacts_URL;
		
		public static String RecentContacts_URL;
		
		public static String RoleDepartment_URL;
		
		public static String FetchOrgUser_URL;
		
		public static String FetchOrg17_5_Url;
		
		public static String FetchUser17_5_Url;
		
		public static String FetchPerChannel_URL;
		
		public static String GroupSend_URL;

		public static String QueryGroupMessage_URL;
		
		public static String QueryOrgUser_URL;
		
		public static String QueryRecAndUserSub_URL;
		
		public static String CancelUserSub_URL;
		
		public static String AddUserSub_URL;
		
		public static String Cancel_UserSubscription_ByColumn;
		
		public static String Receive_Message_Config;
		
		public static String Update_Group_Name_URL;
		
		public static String Move_Friend_From_Blacklist;
		
		public static String AdjustFriendGroup_URL;
		
		public static String Get_Default_App_URL;
		
		public static String Get_Default_App_Anony_URL;
		
		public static String MI_Login_URL;
		
		public static String UpdateSysRssColumns_URL;
		
		public static String UpdateUserAttribute_URL;
		
		public static String FindUserAttributeAuth_URL;
		
		public static String FindUserAttribute_URL;
		
		public static String ShowUserAttribute_URL;
		
		public static String Update_User_Short_Num_URL;
		
		public static String ShowNormalHeader_Url;
		
		public static String ShowHeaderIcon_Url;
		
		public static String QueryUserDevice_URL;

		public static String DeleteUserDevice_URL;
		
		public static String Save_Vistit_Statistic_URL;
		
		public static String Save_User_Mobile_URL;
		
		public static String Msg_Box_Icon_URL;

		public static String Msg_Box_App_URL;
		
		public static String RemoteContactSearch;
		
		public static String Update_User_Phone_URL;
		
		public static String Update_User_Photo_URL;
		
		public static String Upload_Msg_Photo_URL;
		
		public static String Get_Receive_Message_Config;
		
		public static String AddUserSelfDefinAttribute_URL;

		public static String DeleteSelfDefinAttributeType_URL;

		public static String DeleteUserSelfDefinAttribute_URL;
		
		public static String Msg_Pic_Url;
		
		public static String Open_App_Method_Url;
		
		public static String Get_Mobile_Md5_Id;
		
		public static String Submit_Error_Log_Url;
		
		public static String Query_New_Apps;
		
		public static String Query_SubColumn_Article;

		// 用默认地址生成各接口URL
		static {
			reset();
		}

		/**
		 * Replaces every base address with stored settings and then rebuilds all endpoints;
		 * callers must invoke it again after the stored settings change, because nothing else
		 * refreshes these fields.
		 */
		public static void init() {
			Host = SettingManager.getSettingsManager(SeuMobileUtil.getContext()).getStringSetting("host");
			MI_HOST = SettingManager.getSettingsManager(SeuMobileUtil.getContext()).getStringSetting("mi_host");
			XMPP_IP = SettingManager.getSettingsManager(SeuMobileUtil.getContext()).getStringSetting("im_host");
			// The setting must have the form host:port. For "h:5222", split gives ["h","5222"], so
			// the port becomes 5222 and the IP becomes "h". Without a colon the array has one
			// element and reading index 1 throws; a non-numeric port makes parseInt throw, and
			// then reset() is not reached.
			String[] imhost = XMPP_IP.split(":");
			XMPP_PORT = Integer.parseInt(imhost[1]);
			XMPP_IP = imhost[0];
			MESSAGE_SERVER = SettingManager.getSettingsManager(SeuMobileUtil.getContext()).getStringSetting("im_server");
			IDS_Login_Url = SettingManager.getSettingsManager(SeuMobileUtil.getContext()).getStringSetting("loginUrlPrefix");
			MI_HOST_SSL = SettingManager.getSettingsManager(SeuMobileUtil.getContext()).getStringSetting("mi_sll");
			APP_URL = SettingManager.getSettingsManager(SeuMobileUtil.getContext()).getStringSetting("app_url");
			// Keeps URL_APPManger equal to APP_URL, so URL_APPManger_InitConfig and
			// Get_App_Component_URL use the same base as the other app endpoints.
			URL_APPManger = APP_URL;
			UCP_URL = SettingManager.getSettingsManager(SeuMobileUtil.getContext()).getStringSetting("ucp_url");
			PUBSERVER_URL = SettingManager.getSettingsManager(SeuMobileUtil.getContext()).getStringSetting("publishServerUrl");	
			// 若保存了UCP服务地址，则使用该地址，否则用配置的MI_HOST
			String ucp_server = SeuMobileUtil.getStringFromSharedPreferences(SeuMobileUtil.getContext(), "ucp_server_url");
			if(ucp_server!=null&&ucp_server.length()>0){
				UCP_SERVER_URL = ucp_server;
			} else {
				UCP_SERVER_URL = MI_HOST;
			}
			// These empty-string fallbacks must run before reset(), so that the endpoints built
			// from UCP_URL and PUBSERVER_URL use the fallback base and not an empty prefix.
			if(UCP_URL.equals(""))
				UCP_URL = MI_HOST;
			if(PUBSERVER_URL.equals(""))
				PUBSERVER_URL = Host;
			// Runs last, after every base is final, so each endpoint is concatenated from the new
			// values.
			reset();
		}
		/**
		 * Rebuilds every endpoint from the current base fields only; it reads no settings, so
		 * calling it without changing a base reproduces the same strings.
		 */
		private static void reset() {
			URL_APPManger_InitConfig = URL_APPManger+"/mobile/initClientConfig.mo";
			// The SSL base wins when it is non-null and non-empty. With MI_HOST_SSL "S" the result
			// is "S/_ids_mobile/login16"; with null or "" it is MI_HOST + "/_ids_mobile/login16".
			MI_Login_URL = MI_HOST_SSL !=null&&MI_HOST_SSL.length()>0 ? MI_HOST_SSL+"/_ids_mobile/login16":MI_HOST+"/_ids_mobile/login16";
			Serial_Login = MI_HOST_SSL !=null&&MI_HOST_SSL.length()>0 ? MI_HOST_SSL+"/_ids_mobile/serialNoLogin16":MI_HOST+"/_ids_mobile/serialNoLogin16";
			SERIAL_VITIATEDEVICE = MI_HOST+"/_ids_mobile/vitiateDeviceSelf19_4";
			// Unlike the other device endpoints, which are built on MI_HOST, this one goes to the
			// message server.
			SERIAL_UNBINDDEVICE = MESSAGE_SERVER+"/im/unBindDevice.do";
			Get_Logined_User_URL = MI_HOST+"/_ids_mobile/loginedUser15";
			RemoteContactSearch = UCP_SERVER_URL + "/_ids_mobile/searchUser18";
			Update_User_Phone_URL = UCP_SERVER_URL + "/_ids_mobile/updateUser14";
			Update_User_Photo_URL = UCP_SERVER_URL + "/_ids_mobile/updateHeadPhoto";
			Upload_Msg_Photo_URL = MESSAGE_SERVER+"/im/fileUpload.do";
			// Built on UCP_SERVER_URL, so a saved "ucp_server_url" preference redirects the
			// organization and contact endpoints without changing MI_HOST.
			Get_Dept_User_URL = UCP_SERVER_URL + "/_ids_mobile/findOrgUser19";
			Check_Dept_User_URL = UCP_SERVER_URL + "/_ids_mobile/checkOrgUserUpdate";
			Default_Site_URL = PUBSERVER_URL + "/mobile/loadMobileFirstSite.mo";
			Default_HomePageArticle_URL = PUBSERVER_URL + "/mobile/getIndexArticle15_1.mo";
			MyApp_App_URL = APP_URL +"/mobile/updateUserAppList.mo";
			Add_MyFavorite_URL = APP_URL + "/mobile/addMyFavorite.mo";
			Get_MyFavorite_URL = APP_URL + "/mobile/listMyFavorites.mo";
			Delete_MyFavorite_URL = APP_URL + "/mobile/cancelFavorite.mo";
			MyFavorite_Detail_Url = PUBSERVER_URL+"/mobile/getArticleVisitCount18.mo";
			MyFavorite_IsFavor_Url = APP_URL + "/mobile/isFavorite.mo";
			Site_URL = PUBSERVER_URL + "/mobile/loadMobileSites.mo";
			Article_Site_URL = PUBSERVER_URL + "/mobile/getPermitMobileSites.mo";
			ColumnBySiteId_URL = PUBSERVER_URL + "/mobile/loadMobileColumns.mo";
			// Uses the same path as ColumnBySiteId_URL; the two fields always hold identical
			// strings.
			ColumnByParentId_URL = PUBSERVER_URL + "/mobile/loadMobileColumns.mo";
			ArticlesByColumnId_URL = PUBSERVER_URL + "/mobile/getArticleList17.mo";
			CommentsByArticleId_URL = PUBSERVER_URL + "/mobile/listArticleComment.mo";
			AppsCommentsByArticleId_URL = APP_URL + "/mobile/getAppComments.mo";
			CreateCommentByArticleId_URL = PUBSERVER_URL + "/mobile/createArticleComment.mo";
			CreateCommentNoUserByArticleId_URL = PUBSERVER_URL + "/mobile/createArticleCommentNoUser.mo";
			CreateFeedBack_URL = APP_URL + "/mobile/createFeedBack.mo";
			// Built on Host, not PUBSERVER_URL, as are the article create, update, delete and
			// state endpoints, so these follow the "host" setting even when "publishServerUrl" is
			// set.
			GetArticleById_URL = Host + "/mobile/getArticleContentForEdit.mo";
			GetContacts_URL = PUBSERVER_URL + "/mobile/listTopDepartments.mo";
			GetSubContacts_URL = PUBSERVER_URL + "/mobile/listChildrenDepartments.mo";
			GetContactUsers_URL = PUBSERVER_URL + "/mobile/listUsersByDept.mo";
			
			GetNavigationRss_URL = APP_URL + "/mobile/listUserNavigation15.mo";
			GetSysNavigationRss_URL = APP_URL + "/mobile/listAnonNavigation15.mo";
			AddNavigationRss_URL = APP_URL + "/mobile/addUserNavigation15.mo";
			DeleteNavigationRss_URL = APP_URL + "/mobile/delUserNavigation15.mo";
			GetRssColumnsFirstNew_URL=PUBSERVER_URL + "/mobile/loadIndexSubScriptionArticle15.mo";
			GetRssColumnsNews_URL=PUBSERVER_URL + "/mobile/loadSubScriptionArticles15.mo";
			GetSubFoldersAndArticlesByFolderId_URL = PUBSERVER_URL + "/mobile/listFolderAndArticles15.mo";
			CreateArticle_URL=Host+"/mobile/createArticle.mo";
			UpdateArticle_URL=Host+"/mobile/saveEditArticle.mo";
			DeleteArticle_URL=Host+"/mobile/deleteArticle.mo";
			
			AddGroup_URL=UCP_SERVER_URL+"/_ids_mobile/createFriendGroup";
			DeleteGroup_URL=UCP_SERVER_URL+"/_ids_mobile/deleteFriendGroup";
			DeleteGroups_URL=UCP_SERVER_URL+"/_ids_mobile/deleteFriendGroups";
			DeleteFriend_URL=UCP_SERVER_URL+"/_ids_mobile/deleteFriend";
			MoveFriend_URL=UCP_SERVER_URL+"/_ids_mobile/moveFriend";
			
			UpdateArticleState_URL=Host+"/mobile/finalizeOrPublishArticle.mo";
			
			// Chat message endpoints use MESSAGE_SERVER, the "im_server" setting, not the XMPP
			// host and port parsed in init().
			Query_Chat_Message_URL=MESSAGE_SERVER+"/im/queryChatMessages.do";

			Delete_Chat_Message_URL=MESSAGE_SERVER+"/im/removeMessage.do";
			
			Query_Apps_URL=APP_URL+"/mobile/getAppRankList.mo";
			
			Query_Apps_Like_URL=APP_URL+"/mobile/queryApp.mo";

			Query_Index_App_URL=APP_URL+"/mobile/queryIndexApps.mo";

			Query_Category_ReApp_URL=APP_URL+"/mobile/queryCategoryApps.mo";

			// Each "Anonymous" endpoint pairs with the logged-in version above it and shares the
			// same APP_URL base.
			Query_Apps_Anony_URL=APP_URL+"/mobile/getAppRankListAnonymous.mo";
			
			Query_Apps_Like_Anony_URL=APP_URL+"/mobile/queryAppAnonymous.mo";

			Query_Index_App_Anony_URL=APP_URL+"/mobile/queryIndexAppsAnonymous.mo";

			Query_Category_ReApp_Anony_URL=APP_URL+"/mobile/queryCategoryAppsAnonymous.mo";

			Query_App_Category_URL = APP_URL + "/mobile/getAppCategorys.mo";

			Query_AppDetails_URL = APP_URL + "/mobile/viewAppDetail.mo";

			Install_App_URL = APP_URL + "/mobile/installApp19_4.mo";

			CheckForUpdate_App_URL = APP_URL + "/mobile/checkUpdate16.mo";
			
			Secret_CheckForUpdate_App_URL = APP_URL + "/mobile/checkUpdate.mo";

			CommentAndRank_App_URL = APP_URL + "/mobile/rankAndCommentApp.mo";
			
			Query_Column_Rss_URL=APP_URL+"/mobile/queryRecSubAndUserSub15.mo";
			
			Sort_Navigation_Rss_URL = APP_URL + "/mobile/updateNavigateSort15.mo";
			
			// Built from URL_APPManger, not APP_URL; the two hold the same value both at load time
			// and after init().
			Get_App_Component_URL = URL_APPManger + "/mobile/getAppComponent15.mo";
			
			Query_Friend_List_URL =  UCP_SERVER_URL + "/_ids_mobile/findFriendList15";
			
			Query_User_By_Id_URL = UCP_SERVER_URL + "/_ids_mobile/findUserInfo15";
			
			Update_Friend_By_Id_URL = UCP_SERVER_URL + "/_ids_mobile/updateFriend";
			
			Check_Friend_By_Id_URL = UCP_SERVER_URL + "/_ids_mobile/checkFriend";
			
			Get_App_Valid_Code = APP_URL + "/mobile/getAppValidCode15.mo";

			Save_Vistit_Statistic_URL = APP_URL + "/mobile/saveVisitStatistic.mo";
			
			Save_User_Mobile_URL = APP_URL + "/mobile/saveUserMobile.mo";
			
			// The string ends with "boxId=" so the caller appends the id; for box 7 the full value
			// ends "messageBoxServlet.do?type=icon&boxId=7". The app-name URL below works the same
			// way.
			Msg_Box_Icon_URL = MESSAGE_SERVER + "/im/messageBoxServlet.do?type=icon&boxId=";
			
			Msg_Box_App_URL = MESSAGE_SERVER + "/im/messageBoxServlet.do?type=appName&boxId=";
			
			// Holds the same string as CancelUserSub_URL.
			Cancel_UserSubscription_ByColumn = APP_URL+"/mobile/cancelUserSubscriptionByColumn15.mo";
			
			Receive_Message_Config = UCP_SERVER_URL + "/_ids_mobile/receiveMessageConfig" ;
			
			Update_Group_Name_URL = UCP_SERVER_URL + "/_ids_mobile/updateFriendGroup" ;
			
			Move_Friend_From_Blacklist = UCP_SERVER_URL + "/_ids_mobile/moveFriendFromBlacklist";
			
			AdjustFriendGroup_URL = UCP_SERVER_URL + "/_ids_mobile/adjustFriendGroup";
			
			Get_Default_App_URL = APP_URL + "/mobile/getDefaultInstallApps19_4.mo";
			
			Get_Default_App_Anony_URL = APP_URL + "/mobile/getDefaultInstallAppsAnonymous19_4.mo";
			
			UpdateSysRssColumns_URL = APP_URL + "/mobile/synSysSubToUserSub15.mo";
			
			// Holds the same string as Query_Column_Rss_URL.
			QueryRecAndUserSub_URL = APP_URL+"/mobile/queryRecSubAndUserSub15.mo";
			
			CancelUserSub_URL = APP_URL+"/mobile/cancelUserSubscriptionByColumn15.mo";
			
			AddUserSub_URL = APP_URL+"/mobile/addUserSubscription15.mo";	
			
			FavoriteContacts_URL = 	UCP_SERVER_URL + "/_ids_mobile/favoriteContactsServlet15";

			RoleDepartment_URL = 	UCP_SERVER_URL + "/_ids_mobile/roleDepartmentServlet";

			RecentContacts_URL = 	UCP_SERVER_URL + "/_ids_mobile/recentContactsServlet";
			
			FetchOrgUser_URL = UCP_SERVER_URL + "/_ids_mobile/fetchOrgUserServlet";
			
			FetchOrg17_5_Url = UCP_SERVER_URL + "/_ids_mobile/fetchOrgServlet17_5";

			FetchUser17_5_Url = UCP_SERVER_URL + "/_ids_mobile/fetchUserServlet17_5";

			FetchPerChannel_URL = UCP_SERVER_URL + "/_ids_mobile/perChannelServlet";

			// Built on UCP_URL, not UCP_SERVER_URL, so the saved "ucp_server_url" preference does
			// not affect it; QueryGroupMessage_URL below uses the same path.
			GroupSend_URL = UCP_URL + "/_ids_mobile/groupSendServlet";

			QueryGroupMessage_URL = UCP_URL + "/_ids_mobile/groupSendServlet";

			QueryOrgUser_URL = UCP_SERVER_URL + "/_ids_mobile/queryUserServlet";
			
			UpdateUserAttribute_URL = UCP_SERVER_URL + "/_ids_mobile/updateUserAttribute15";
			
			FindUserAttributeAuth_URL = UCP_SERVER_URL + "/_ids_mobile/findUserAttributeAuth15";
			
			FindUserAttribute_URL = UCP_SERVER_URL + "/_ids_mobile/findUserAttribute14";
			
			ShowUserAttribute_URL = UCP_SERVER_URL + "/_ids_mobile/getUserPublicAttribute15";
			
			Update_User_Short_Num_URL = UCP_SERVER_URL + "/_ids_mobile/updateUserShortNum";
			
			GetEmailWarn_URL = APP_URL + "/mobile/getEmailWarn.mo";

			SaveEmailWarn_URL = APP_URL + "/mobile/saveEmailWarn.mo";
			
			AddUserRemark_URL = UCP_SERVER_URL + "/_ids_mobile/addUserRemark";
			
			SaveErrorLog_URL = APP_URL + "/mobile/saveErrorLog.mo";
			
			ParseUserPhoto_URL = UCP_SERVER_URL + "/_ids_mobile/parseUserPhoto15";
			
			CheckBlack_URL = UCP_SERVER_URL + "/_ids_mobile/checkBlackList";
			
			AddUserSelfDefinAttribute_URL = UCP_SERVER_URL + "/_ids_mobile/addUserAttributeAuth15";

			DeleteSelfDefinAttributeType_URL = UCP_SERVER_URL + "/_ids_mobile/delUserAttributeAuth15";

			DeleteUserSelfDefinAttribute_URL = UCP_SERVER_URL + "/_ids_mobile/delUserAttribute15";
			
			// Always built on MI_HOST, even when MI_HOST_SSL is set, unlike the login and serial
			// endpoints.
			QueryUserDevice_URL = MI_HOST + "/_ids_mobile/findAllDeviceInfo19_4";

			DeleteUserDevice_URL = MI_HOST + "/_ids_mobile/vitiateDevice18_9";
			
			ShowNormalHeader_Url = UCP_SERVER_URL + "/_ids_mobile/showNormalHeader15";
			
			ShowHeaderIcon_Url = UCP_SERVER_URL + "/_ids_mobile/showHeaderIcon15";

			CheckAppExist_Url = APP_URL + "/mobile/isAppDeleted17.mo" ;
			
			Msg_Pic_Url = MESSAGE_SERVER + "/im/messageAttachmentServlet.do";
			
			Open_App_Method_Url = APP_URL + "/mobile/openApp18.mo";
			
			Submit_Error_Log_Url = APP_URL + "/mobile/saveMobileErrorLog.mo";
			
			Query_New_Apps = APP_URL + "/mobile/getPublishedNewAppVersions.mo";
			
			Query_SubColumn_Article = PUBSERVER_URL + "/mobile/getSubColumnArticleList19.mo";
			
			Get_Receive_Message_Config = UCP_SERVER_URL + "/_ids_mobile/findReceiveConfig";

			// Uses the same SSL-first rule as MI_Login_URL: the result is MI_HOST_SSL +
			// "/_ids_mobile/serialNoEncrypt19_4" when that base is non-empty, and the MI_HOST form
			// otherwise.
			Get_Mobile_Md5_Id = MI_HOST_SSL !=null&&MI_HOST_SSL.length()>0 ? MI_HOST_SSL+"/_ids_mobile/serialNoEncrypt19_4":MI_HOST+"/_ids_mobile/serialNoEncrypt19_4";

		}
}
