/*
 * Shows one news article in a web view and lets the reader comment on it, favourite it or share
 * its link. onCreate reads the article and site ids, URL, title, site name and the two comment
 * flags from the launching intent, restores the login state from shared preferences, and then
 * calls initData. initData either uses the flags it was given or fetches them from the server
 * first, and it always loads the page. The comment, favourite and share actions post to the server
 * through SeuHttpClient and then store the returned records in the local database on AsyncTask
 * threads. The DAO fields are shared between these tasks and the insert helpers, so each task must
 * assign its DAO before calling a helper.
 */
package com.minonix.iportal.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.edu.selnotro.iportal.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailNoExtraActivity extends SherlockActivity {
 
	private SeuWebView webView;
	private ProgressBar progressbar;
	private String articleUrl;
	private String articleId;
	private String siteId;
	private String articleTitle;
	private String articleFrom;
	
	/**
	 * Set from the "userId" field of the stored login JSON and copied into each favourite saved by
	 * doFavor; it stays 0 when nobody is logged in.
	 */
	private long userId = 0;
	private boolean isLogin = false;
	/**
	 * The comment flags default to 0 when the intent lacks them, which means comments are off.
	 * When both are -1, initData asks the server for the real values.
	 */
	private int commentNeedConfirm = 0;
	private int commentState = 0;
    private Dao<Article, Long> articleDao;
    private Dao<Site, Long> siteDao;
    private Dao<Comment, Long> commentDao;
    private Dao<MyFavorite, Long> myFavorDao;
	private DBHelper dbHelper;
	private ImageView moreView;
	private EditText contentView;
	private ImageView sendView;
	private View popupView;
	private LinearLayout shareLayout;
	private LinearLayout favLayout;
	private PopupWindow popupWindow;
	private LinearLayout articleCommentCountLayout;
	private LinearLayout articleCommentLayout;
	
	/**
	 * Guards against sending the same logged-in comment twice: it is cleared before the request
	 * and set back by either response callback in createArticleComment.
	 */
	private boolean clickChecked = true;
	
	private View.OnClickListener moreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPopupWindow(v);
		}
	};
	
	private View.OnClickListener funListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ArticleDetailNoExtraActivity.this, ArticleCommentActivity.class);
			intent.putExtra("articleId", articleId);
			intent.putExtra("siteId", siteId);
			intent.putExtra("commentNeedConfirm", commentNeedConfirm);
			intent.putExtra("commentState", commentState);
			ArticleDetailNoExtraActivity.this.startActivity(intent);
		}
	};
	
	/**
	 * Goes back through the web view's own history before leaving. A page reached by following
	 * links inside the article therefore returns to the article first.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(webView.canGoBack()) {
				webView.goBack();
			} else {
				exitActivity();
			}
		}
	};
    
    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The 200-character limit is checked on the trimmed text, but the untrimmed content is
            // what gets posted. For example, 198 letters plus 5 spaces passes the check and is
            // sent as 203 characters.
            String content = contentView.getText().toString();
            if (content != null && !content.trim().isEmpty()) {
                if (contentView.getText().toString().trim().length() > 200) {
                    Toast.makeText(getApplicationContext(), "输入的长度超过最大长度", Toast.LENGTH_LONG).show();
                } else {
                    
                    // commentState picks the policy: 0 means closed, 1 means login required and 2
                    // means anonymous allowed. Any other value, such as -1 while the server lookup
                    // is still pending, sends nothing and shows no message.
                    if(commentState == 0) {
                        // 不能评论
                        Toast.makeText(getApplicationContext(), "该文章不能评论！", Toast.LENGTH_SHORT).show();
                    } else if(commentState == 1) {
                        // 登录后可评论
                        if (isLogin) {
                            if(clickChecked) {
                                clickChecked = false;
                                createArticleComment(content);
                            }
                        } else {
                            // A logged-out user is sent to the login screen. On an OK result with
                            // request code 3002, onActivityResult re-runs onCreate so the login
                            // state is read again.
                            SeuMobileUtil.startLoginActivityForResult(ArticleDetailNoExtraActivity.this);
                        }
                    } else if(commentState == 2) {
                        // 允许匿名评论
                        createArticleComment(content);
                    }
                }
            } else {
                Toast.makeText(ArticleDetailNoExtraActivity.this, "请填写评论内容", Toast.LENGTH_SHORT).show();
            }
        }
    };
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		
		// getLong yields 0 for a missing key, so an absent id becomes the string "0" rather than
		// null. The ids are kept as strings because every request and intent puts them in that
		// form.
		this.articleId = intent.getExtras().getLong("articleId") + "";
		this.siteId = intent.getExtras().getLong("siteId") + "";
		this.articleUrl = intent.getExtras().getString("articleUrl");
		this.articleTitle = intent.getExtras().getString("articleTitle");
		
		this.articleFrom = intent.getExtras().getString("siteName");
		this.commentNeedConfirm = intent.getIntExtra("commentNeedConfirm", 0);
		this.commentState = intent.getIntExtra("commentState", 0);
		
		// Without a site name from the intent, the name is looked up by site id in the local
		// database. An unknown site gives an empty name, and an SQLException leaves it null.
		if (articleFrom == null) {
            try {
                siteDao = getHelper().getSiteDao();
                Site site = siteDao.queryForId(Long.parseLong(siteId));
                if(site == null) {
                    articleFrom = "";
                } else {
                    articleFrom = site.getSiteName();
                }
                
            } catch (SQLException e) {
                e.printStackTrace();
            }
		}
		
		
		setContentView(R.layout.activity_articledetail);
		
		this.webView = (SeuWebView) this.findViewById(R.id.detail_webview_article);
		moreView = (ImageView) this.findViewById(R.id.more_fun_detail);
		contentView = (EditText) this.findViewById(R.id.comment_detail_content);
		sendView = (ImageView) this.findViewById(R.id.send_comment_detail);
		
		moreView.setOnClickListener(moreListener);
		sendView.setOnClickListener(sendListener);
		
		initActionBar();
		
		progressbar = (ProgressBar) this.findViewById(R.id.webview_progressbar);
		progressbar.setProgress(0);
		// The progress bar follows page loading and is hidden once progress reaches 100.
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					progressbar.setVisibility(View.GONE);
				} else {
					progressbar.setVisibility(View.VISIBLE);
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		
		articleCommentLayout = (LinearLayout) this.findViewById(R.id.article_comment_layout);
		
		
		String userJson = SeuMobileUtil.getStringFromSharedPreferences(getApplicationContext(), "login_user");
		// A missing, empty or "0" preference counts as logged out. A stored user whose JSON cannot
		// be parsed is also treated as logged out.
		if(userJson != null && userJson.length() > 0 && !userJson.equals("0")) {
			try {
				userId = Long.parseLong(new JSONObject(userJson).get("userId").toString());
				isLogin = true;
			} catch (JSONException e) {
				isLogin = false;
				e.printStackTrace();
			}
		}
		
		// onCreate can run again after login, and this guard keeps the popup built on the first
		// run instead of building a second one.
		if (popupWindow == null) {
			popupView = LayoutInflater.from(this).inflate(R.layout.more_detail_layout, null);
			shareLayout = (LinearLayout) popupView.findViewById(R.id.share_detail);
			favLayout = (LinearLayout) popupView.findViewById(R.id.fav_detail);
			// The popup width comes from 90 passed through UICommonUtil.convertPXToDIP for the
			// current display metrics, and its height wraps the inflated menu.
			popupWindow = new PopupWindow(
					popupView,
					UICommonUtil.convertPXToDIP(getResources().getDisplayMetrics(), 90),
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		
		
		// Must run after the views, login state and flags are set up, because initComment reads
		// isLogin and toggles the comment layouts.
		initData();
	}
	
	private void initActionBar() {
		CommonActionBar.getInstance().setActionBar(this, 
				R.layout.actionbar_detail_news, 
				this.getResources().getDrawable(R.drawable.selectsite_bg_news), 
				"", 
				R.id.commentcount_actionbar_detail, 
				R.id.nav_back_icon_detail, 
				backListener, 
				R.id.comment_detail, 
				funListener,
				R.id.more_fun_detail1,
				moreListener);
		
		// Looked up after setActionBar, so that this id resolves against the action bar layout
		// installed by that call.
		articleCommentCountLayout = (LinearLayout) this.findViewById(R.id.comment_count_layout);
		
		
	}
	
	private void exitActivity() {
		this.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only successful results are handled, so a cancelled login leaves the screen unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			
			// returning from the login screen
			case 3002:
				// Re-running onCreate re-reads the intent extras and login state, replaces the
				// content view and reloads the article. This makes the comment input appear for a
				// user who has just logged in.
				onCreate(null);
				break;

			default:
				break;
			}
		}
	}
	/**
	 * The helper is created lazily and cached, so every DAO lookup shares one instance until
	 * onDestroy closes it and clears the field.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}
	
	public void onResume() {
		super.onResume();
		
	}

	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}

		super.onDestroy();
	}
	
	private void initData() {
		// The pair -1/-1 means the caller did not know the comment settings. In that case they are
		// fetched, and initComment runs from the response instead of now.
		if (this.commentNeedConfirm == -1 && this.commentState == -1) {
			getArticleDetailFromNet();
		} else {
			initComment();
		}
		
		// The page is loaded whichever branch ran, without waiting for the network lookup.
		render();
			
		
	}
	
	private void showPopupWindow(View parent) {
		popupWindow.setFocusable(true); 
		popupWindow.setOutsideTouchable(true);
		// A PopupWindow needs a background drawable before touches outside it can dismiss it. This
		// works together with setOutsideTouchable.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// The drop-down is shifted left by 55 (converted for the display) so it lines up under the
		// anchor, with no vertical shift.
		popupWindow.showAsDropDown(parent, -UICommonUtil.convertPXToDIP(getResources().getDisplayMetrics(), 55), UICommonUtil.convertPXToDIP(getResources().getDisplayMetrics(), 0));
		// Both listeners are reattached on every show. Each action also dismisses the popup after
		// it runs.
		shareLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doShare(articleUrl);
				if(popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
		favLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isLogin) {
					doFavor();
				} else {
					// Unlike the comment path, this does not wait for a login result; it hands off
					// to the login screen with a message.
					SeuUtil.passToLoginActivity(ArticleDetailNoExtraActivity.this, "收藏需要登录");
				}
				if(popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
	}
	
	private void insertOrUpdateDB(final Article articleInner) throws Exception {
    	final Dao<Article, Long> dao = this.articleDao;
    	dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				dao.createOrUpdate(articleInner);
				return null;
			}
		});
    }
	

    @SuppressLint("SetJavaScriptEnabled")
	private void render() {
		webView.loadUrl(articleUrl);
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setJavaScriptEnabled(true);
		
    } 
    
    private void doShare(String shareUrl) {
    	Intent sendIntent = new Intent();
	    sendIntent.setAction(Intent.ACTION_SEND);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
	    sendIntent.setType("text/plain");
	    startActivity(sendIntent);
    }
    
    /**
     * Sends the article's identity, URL, title and site name to the favourites service. Only a
     * response whose result is "1" produces a local record.
     */
    private void doFavor() {
    	RequestParams params = new RequestParams();
		params.put("siteId", siteId);
		params.put("articleId", articleId);
		params.put("articleUrl", articleUrl);
		params.put("articleTitle", articleTitle);
		params.put("from", articleFrom);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Add_MyFavorite_URL, params, 
				new SudyJsonHttpResponseHandler() {
			
			 @Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			 
			 @Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if(response != null) {
	                try {
	                    // The favourite's id, time, title, article id, URL and site id come from
	                    // the server's "data" object. The user id and site name come from this
	                    // activity.
	                    if(response.getString("result").equals("1")) {
	                    	JSONObject obj = response.getJSONObject("data");
	                    	MyFavorite myFav = new MyFavorite();
	                    	myFav.setId(Long.parseLong(obj.getString("id")));
	                    	myFav.setFavTime(Long.parseLong(obj.getString("favTime")));
	                    	myFav.setArticleTitle(obj.getString("articleTitle").toString());
	                    	myFav.setArticleId(Long.parseLong(obj.getString("articleId")));
	                    	myFav.setArticleUrl(obj.getString("articleUrl").toString());
	                    	myFav.setSiteId(Long.parseLong(obj.getString("siteId")));
	                    	myFav.setUserId(userId);
	                    	myFav.setFrom(articleFrom);
	                    	// The insert runs off the UI thread, and the success toast is shown
	                    	// without waiting for it to finish.
	                    	new MyInsertFavorDBTask().execute(new Object[] { myFav });
	                    	Toast.makeText(ArticleDetailNoExtraActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
	                    	
	                    } else {
	                        // A result other than "1" is only logged with the server's "reason",
	                        // so the user sees no message.
	                        SeuLogUtil.error(ArticleDetailNoExtraActivity.class.getName(), response.getString("reason"));
	                    }
	                } catch (JSONException e) {
	                    SeuLogUtil.error(ArticleDetailNoExtraActivity.class.getName(), "解析json数据失败", e);
	                }
				}
				super.onSuccess(statusCode, headers, response);
			}
			 
			 @Override
			public void onFinish() {
				super.onFinish();
			}
	        });
    }

    class MyInsertFavorDBTask extends
			AsyncTask<Object, Integer, MyFavorite> {

		@Override
		protected MyFavorite doInBackground(Object... params) {
			MyFavorite articleInner = (MyFavorite) params[0];
			try {
				// The DAO must be assigned here, because insertFavorDB reads the myFavorDao field
				// rather than taking the DAO as a parameter.
				myFavorDao = getHelper().getMyFavoriteDao();
				insertFavorDB(articleInner);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Database errors are only printed, and the favourite is returned whether or not it
			// was stored.
			return articleInner;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(MyFavorite result) {
			super.onPostExecute(result);
		}

	}
    
    private void insertFavorDB(final MyFavorite articleInner) throws Exception {
    	final Dao<MyFavorite, Long> dao = this.myFavorDao;
    	// createOrUpdate inserts the favourite or overwrites the row with the same id, so saving
    	// the same favourite twice keeps a single row.
    	dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				dao.createOrUpdate(articleInner);
				return null;
			}
		});
    }
	
	class MyReadTask extends AsyncTask<Object, Integer, Article> {

        @Override
        protected Article doInBackground(Object... params) {
            Article articleInner = null;
            try {
                // Assigns the shared articleDao field as a side effect, and then loads the article
                // by its numeric id. The result is null if the id is missing or the query fails.
                articleDao = getHelper().getArticleDao();
                articleInner = articleDao.queryForId(Long.parseLong(articleId));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return articleInner;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Article result) {
        	// The page is reloaded once the read finishes, whatever the read returned.
        	render();
            super.onPostExecute(result);
        }

    }
    
	class MyInsertDBTask extends
			AsyncTask<Object, Integer, Article> {

		@Override
		protected Article doInBackground(Object... params) {
			Article articleInner = (Article) params[0];
			try {
			    // The articleDao field must be set before the Article overload of
			    // insertOrUpdateDB, which reads that field.
			    articleDao = getHelper().getArticleDao();
				insertOrUpdateDB(articleInner);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return articleInner;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Article result) {
			render();
			super.onPostExecute(result);
		}

	}
	
	class MyInsertCommentDBTask extends
	AsyncTask<Object, Integer, Comment> {

        @Override
        protected Comment doInBackground(Object... params) {
        	Comment comment = (Comment) params[0];
            try {
                // Sets commentDao for the Comment overload of insertOrUpdateDB, which creates rows
                // and never updates them. Inserting a comment id that already exists throws, and
                // the exception is only printed.
                commentDao = getHelper().getCommentDao();
                insertOrUpdateDB(comment);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return comment;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Comment result) {
            super.onPostExecute(result);
        }

    }
	
	private void insertOrUpdateDB(final Comment comment) throws Exception {
    	final Dao<Comment, Long> dao = this.commentDao;
    	dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				dao.create(comment);
				return null;
			}
		});
    }
	
	/**
	 * Fetches the comment settings when the intent carried -1 for both. The server sends them as
	 * strings, which are parsed to ints before initComment applies them.
	 */
	private void getArticleDetailFromNet() {
		RequestParams params = new RequestParams();
		params.put("siteId", this.siteId);
		params.put("articleId", this.articleId);
		SeuHttpClient.getClient().post(Urls.MyFavorite_Detail_Url, params, 
			new SudyJsonHttpResponseHandler() {
			@Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if(response != null) {
                    try {
                        if(response.getString("result").equals("1")) {
                        	JSONObject obj = response.getJSONObject("data");
                        	ArticleDetailNoExtraActivity.this.commentNeedConfirm = Integer.parseInt(obj.getString("isNeedConfirm"));
                            ArticleDetailNoExtraActivity.this.commentState = Integer.parseInt(obj.getString("commentState"));
                            initComment();
                        } else {
                            // On a result other than "1" the flags stay at -1. initComment then
                            // never runs, and the comment bar keeps its layout defaults.
                            SeuLogUtil.error(ArticleDetailNoExtraActivity.class.getName(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(ArticleDetailNoExtraActivity.class.getName(), "解析json数据失败", e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
            @Override
            public void onFinish() {
            	super.onFinish();
            }
		});
	}
	
	/**
	 * Shows or hides the comment count and input bar according to commentState. With state 1, the
	 * input appears only for a logged-in user. Values other than 0, 1 and 2 change nothing.
	 */
	private void initComment() {
	    if(commentState == 0) {
            // 不能评论
	        articleCommentCountLayout.setVisibility(View.GONE);
	        articleCommentLayout.setVisibility(View.GONE);
        } else if(commentState == 1) {
            // 登录后可评论
        	articleCommentCountLayout.setVisibility(View.VISIBLE);
            if (isLogin) {
            	articleCommentLayout.setVisibility(View.VISIBLE);
            } else {
            	 articleCommentLayout.setVisibility(View.GONE);
            }
        } else if(commentState == 2) {
            // 允许匿名评论
        	articleCommentCountLayout.setVisibility(View.VISIBLE);
        	articleCommentLayout.setVisibility(View.VISIBLE);
        }
	}
	
	private void createArticleComment(String content) {
		RequestParams params = new RequestParams();
		params.put("articleId", articleId);
		params.put("siteId", siteId);
		params.put("content", content);
		String url;
		// The endpoint follows the login state rather than commentState, so a logged-in user
		// commenting under state 2 still posts to the user endpoint.
		if(isLogin) {
		    url = Urls.CreateCommentByArticleId_URL;
		} else {
		    url = Urls.CreateCommentNoUserByArticleId_URL;
		}
		SeuHttpClient.getClient().post(url, params, 
			new SudyJsonHttpResponseHandler() {
		    
			@Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			    clickChecked = true;
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if(response != null) {
                    try {
                        if(response.getString("result").equals("1")) {
                            // When moderation is on, nothing is stored locally. When it is off,
                            // the server's returned comment is saved, with the article id taken
                            // from this activity. Any other commentNeedConfirm value shows no
                            // toast.
                            if(commentNeedConfirm == 1) {
                                Toast.makeText(getApplicationContext(), "评论成功，等待管理员审核", Toast.LENGTH_SHORT).show();
                            } else if(commentNeedConfirm == 0) {
                                Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
                                Comment comment = new Comment();
                                JSONObject object = response.getJSONObject("data");
                                comment.setId(Long.parseLong(object.getString("id")));
                                comment.setArticleId(Long.parseLong(articleId));
                                comment.setContent(object.getString("content"));
                                comment.setPublishTime(object.getString("pubTime"));
                                comment.setUserHeadUrl(object.getString("userHeadUrl"));
                                comment.setUserId(Long.parseLong(object.getString("userId")));
                                comment.setUserName(object.getString("userName"));
                                
                                new MyInsertCommentDBTask().execute(new Object[]{
                                        comment
                                });
                            }
                            
                            // The input is cleared after any accepted comment, whether it is
                            // waiting for review or published.
                            contentView.setText("");
                        } else {
                        	 Toast.makeText(getApplicationContext(), "评论失败，服务器内部错误", Toast.LENGTH_SHORT).show();
                            SeuLogUtil.error(ArticleDetailNoExtraActivity.class.getName(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(ArticleDetailNoExtraActivity.class.getName(), "解析json数据失败", e);
                    }
                }
                // This is reached even after a JSON parse error, since the catch falls through.
                // The send button therefore unlocks after every response that reaches onSuccess.
                clickChecked = true;
                super.onSuccess(statusCode, headers, response);
            }
            @Override
            public void onFinish() {
                super.onFinish();
            }
		});
	}
	
}
