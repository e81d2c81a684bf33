package com.talmefen.service.notification;

public final class R {
	private R() {
	}

	public static final class anim {
		public static final int slide_left_in = 0x7f02001e;
		public static final int slide_left_out = 0x7f02001f;
		public static final int slide_right_in = 0x7f020020;
		public static final int slide_right_out = 0x7f020021;

		private anim() {
		}
	}

	public static final class drawable {
		public static final int alert_0 = 0x7f070057;
		public static final int alert_1 = 0x7f070058;
		public static final int bj = 0x7f07005e;
		public static final int bt_pop_dlg = 0x7f070060;
		public static final int ic_alert = 0x7f0700da;
		public static final int t_top = 0x7f070124;

		private drawable() {
		}
	}

	public static final class layout {
		public static final int pop_notice1 = 0x7f0c0070;
		public static final int pop_notice1_1 = 0x7f0c0071;
		public static final int pop_notice2 = 0x7f0c0072;
		public static final int pop_notice2_2 = 0x7f0c0073;
		public static final int wae2_main = 0x7f0c0079;

		private layout() {
		}
	}

	public static final class id {
		public static final int LinearLayout1 = 0x7f090003;
		public static final int RelativeLayout1 = 0x7f090006;
		public static final int bt_cancel = 0x7f090056;
		public static final int horizontalScrollView1 = 0x7f0900c8;
		public static final int horizontalScrollView2 = 0x7f0900c9;
		public static final int imageView1 = 0x7f0900d1;
		public static final int lint = 0x7f090101;
		public static final int lint2 = 0x7f090102;
		public static final int mytview = 0x7f09010c;
		public static final int mytview2 = 0x7f09010d;
		public static final int txt_title = 0x7f090177;
		public static final int txt_content = 0x7f090175;
		public static final int txt_timer = 0x7f090176;

		private id() {
		}
	}

	public static final class string {
		public static final int str_test = 0x7f0e006d;
		public static final int get_cycle = 0x7f0e005d;
		public static final int runting_param = 0x7f0e0067;
		public static final int ok = 0x7f0e0066;

		public static final int notice_interval = 0x7f0e0065;
		public static final int notice_duration = 0x7f0e0064;

		private string() {
		}
	}

	public static final class xml {
		public static final int settings = 0x7f110001;

		private xml() {
		}
	}

}
