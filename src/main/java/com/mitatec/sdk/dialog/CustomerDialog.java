/*
 * Shows a non-cancelable support-contact dialog that starts fetching its contact list as soon as
 * it is constructed, before show is called. The HTTP reply arrives on the main-looper handler,
 * which stores the list in csData, binds CSAdapter and wires row clicks; both a row and its button
 * pass that row's "qq" value to launchQQ. The two issue buttons open a web view dialog only for a
 * logged-in user and dismiss this dialog either way, while closing it when logged out reopens the
 * login dialog. Back opens the exit dialog instead of closing this one.
 */
package com.mitatec.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.AsyncImageLoader;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.List;
import java.util.Map;

public class CustomerDialog extends Dialog {
	private Context mContext;
	private CSAdapter adapter;
	private ListView csList;
	/**
	 * Null until the list message arrives; the adapter is attached to the list view only after
	 * this is set, in the same handler case. Each row map is read by the keys "qq", "iconUrl",
	 * "toolType" and "nickname".
	 */
	private List<Map<String, String>> csData = null;
	private ImageView closeBtn;
	private Button myIssue;
	private Button postIssue;
	private static SharedPreferences mSharedPreferences;
    private ProgressBar progressBar;
	/**
	 * Bound to the main looper, so the view updates below run on the UI thread whichever thread
	 * HttpUtils sends from. Every branch hides the progress bar, so the spinner stops on any reply
	 * code.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			// customer service list loaded
			case 196631:
				progressBar.setVisibility(View.GONE);
				// The reply object is cast unchecked to the row list; the adapter reads rows by
				// position from this field, so replacing it and then notifying is enough to show
				// the new data.
				csData = (List<Map<String, String>>) msg.obj;
				adapter.notifyDataSetChanged();
				csList.setAdapter(adapter);
				//点击事件
				csList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						launchQQ(csData.get(position).get("qq"));
					}
					
				});
				break;
			// refused by the server
			case 196614:
				// The message object carries the server's text, which is shown as-is.
				Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				progressBar.setVisibility(View.GONE);
				break;
				default:
				// Any other code is only logged, and it still ends the spinner.
				Log.d("TANG_DEBUG_INFO", "系统码"+msg.what);
				progressBar.setVisibility(View.GONE);
				break;
			}
		}
		
	};
	
	/**
	 * The layout and view ids are looked up by name at run time through ResourceUtils.
	 * setCancelable(false) stops back presses and outside touches from cancelling; the window
	 * wraps its content on a transparent background so only the layout's own shape shows. initView
	 * runs last, so the network request already starts during construction.
	 */
	public CustomerDialog(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		mContext = context;
		setContentView(ResourceUtils.getLayoutId(mContext, "st_customer_dialog"));
		setCancelable(false);
        Window window = getWindow();
        window.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
		initView();
	}

	/**
	 * Shows the spinner, then issues a GET with no parameters; the result comes back only as a
	 * message to handler.
	 */
	private void getData() {
		progressBar.setVisibility(View.VISIBLE);
		HttpUtils.get(null, "https://www.sdk-host.example/sysdk/get_cs_list.asp", handler);
	}

	private void initView() {
		adapter = new CSAdapter();
		csList = findViewById(ResourceUtils.getId(mContext, "st_cs_list"));
		myIssue = findViewById(ResourceUtils.getId(mContext, "st_my_issue"));
		// Both issue buttons follow the same rule: a logged-in user gets a web view dialog for the
		// matching action, a logged-out one gets a toast, and this dialog is dismissed in both
		// cases.
		myIssue.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (MitaTecSDK.getLogged()) {
					new CommonWebViewDialog(mContext, "https://www.sdk-host.example/h/msg.asp?action=qa_my").show();
					dismiss();
				} else {
					Toast.makeText(mContext, "请先登录之后查看", Toast.LENGTH_SHORT).show();
					dismiss();
				}
			}

		});
		postIssue = findViewById(ResourceUtils.getId(mContext, "st_post_issue"));
		postIssue.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (MitaTecSDK.getLogged()) {
					new CommonWebViewDialog(mContext, "https://www.sdk-host.example/h/msg.asp?action=qa_post").show();
					dismiss();
				} else {
					Toast.makeText(mContext, "请先登录之后反馈问题", Toast.LENGTH_SHORT).show();
					dismiss();
				}
			}

		});
		closeBtn = findViewById(ResourceUtils.getId(mContext, "st_customer_close_IV"));
		progressBar = findViewById(ResourceUtils.getId(mContext, "st_cs_progressbar"));
		// Dismisses first, then, when nobody is logged in, shows the login dialog with the SDK's
		// stored login listener, so closing leads back to login.
		closeBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dismiss();
				if (!MitaTecSDK.getLogged()) {
					new LoginDialog(mContext, MitaTecSDK.getLoginListener()).show();
				}
			}
			
		});
		// Called after every view lookup, because getData and the handler both use progressBar.
		getData();
	}
	/**
	 * Adapter over csData; its items are the row maps and its ids are their positions.
	 */
	class CSAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return csData.size();
		}

		@Override
		public Object getItem(int position) {
			return csData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			// View recycling: a new row layout is inflated only when no old row is passed in, and
			// its ViewHolder travels in the view's tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(ResourceUtils.getLayoutId(mContext, "st_customer_adapter"), parent, false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Log.d("TANG_DEBUG_INFO", "getView: ");
			final ImageView csAvatar = viewHolder.getCsAvatar();
			if(csAvatar != null) {
				// Hidden but still taking up its space until its own image arrives, so a recycled
				// row does not show the previous row's picture.
				csAvatar.setVisibility(View.INVISIBLE);
				csAvatar.setTag(csData.get(position).get("iconUrl"));// the row's image now, for a late load to check
			}
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			asyncImageLoader.loadDrawable(csData.get(position).get("iconUrl"), new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					// A recycled row may be rebound to another position before this load ends, and
					// comparing with the tag drops the stale image. Example: a row shows URL A and
					// is reused for URL B, then A finishes; A differs from the tag B, so nothing
					// is set.
					if(imageDrawable != null && imageUrl.equals(csAvatar.getTag())){
						csAvatar.setImageDrawable(imageDrawable);
						csAvatar.setVisibility(View.VISIBLE);
					}
				}
			});
			ImageView imIcon = viewHolder.getImIcon();
			// "0" picks one chat-app icon; any other value picks the other.
			if (csData.get(position).get("toolType").equals("0")) {
				imIcon.setImageResource(ResourceUtils.getDrawableId(mContext,"st_qq"));
			} else {
				imIcon.setImageResource(ResourceUtils.getDrawableId(mContext,"st_weixin"));
			}
			viewHolder.getCsName().setText(csData.get(position).get("nickname"));
			viewHolder.getCsNumber().setText(csData.get(position).get("qq"));
			// A fresh listener is set on each bind and captures this position, so a recycled
			// button launches the row it now shows.
			viewHolder.getCsBtn().setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					launchQQ(csData.get(position).get("qq"));
				}
				
			});
			return convertView;
		}
		
		/**
		 * Caches each child view on first request, so findViewById runs once per row view rather
		 * than on every bind.
		 */
		class ViewHolder {

            private final View view;
            private ImageView csAvatar;
            private ImageView imIcon;
            private TextView csName;
            private TextView csNumber;
            private Button csBtn;

            public ViewHolder(View view) {
                this.view = view;
            }

            public ImageView getCsAvatar() {
                if (csAvatar == null) {
                    csAvatar = view.findViewById(ResourceUtils.getId(mContext, "st_cs_avatar"));
                }
                return csAvatar;
            }
            public ImageView getImIcon() {
                if (imIcon == null) {
                    imIcon = view.findViewById(ResourceUtils.getId(mContext, "st_cs_im_icon"));
                }
                return imIcon;
            }
            public TextView getCsName() {
                if (csName == null) {
                    csName = view.findViewById(ResourceUtils.getId(mContext, "st_cs_name"));
                }
                return csName;
            }
            public TextView getCsNumber() {
                if (csNumber == null) {
                    csNumber = view.findViewById(ResourceUtils.getId(mContext, "st_cs_number"));
                }
                return csNumber;
            }
            public Button getCsBtn() {
                if (csBtn == null) {
                    csBtn = view.findViewById(ResourceUtils.getId(mContext, "st_cs_btn"));
                }
                return csBtn;
            }
		}
	}
	/**
	 * If the QQ package is not installed, only a toast is shown. Otherwise the mqqwpa URI opens a
	 * chat with qqNumber as the uin, e.g. "12345" gives ...&uin=12345&version=1.
	 */
	public void launchQQ(String qqNumber) {
		// The install check runs on every call, so installing the app later takes effect without
		// recreating the dialog.
		if(!CommonUtils.checkAppInstalled(mContext, "com.tencent.mobileqq")){
			Toast.makeText(mContext,"您尚未安装QQ",Toast.LENGTH_LONG).show();
		}else{
			
		    String url = "mqqwpa://im/chat?chat_type=wpa&uin="+qqNumber+"&version=1";
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    mContext.startActivity(intent);
		}
	}

	/**
	 * A back key-down shows a new ExitAppDialog and returns false without calling super, so this
	 * dialog's default back handling does not run; other keys go to the superclass.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			handled = false;
			new ExitAppDialog(mContext).show();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
    }
}
