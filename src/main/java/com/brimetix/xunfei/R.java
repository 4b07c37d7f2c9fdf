package com.brimetix.xunfei;

public final class R {
	private R() {
	}

	public static final class array {
		private array() {
		}

		public static final int number_entries = 0x7f010000;
		public static final int number_values = 0x7f010001;
		public static final int speaker_entries = 0x7f010002;
		public static final int speaker_values = 0x7f010003;
		public static final int tts_values = 0x7f010004;
	}

	public static final class string {
		private string() {
		}

		public static final int about_title = 0x7f020000;
		public static final int app_name = 0x7f020001;
		public static final int tts_number = 0x7f020002;
		public static final int tts_number_title = 0x7f020003;
		public static final int tts_pitch = 0x7f020004;
		public static final int tts_pitch_title = 0x7f020005;
		public static final int tts_speaker = 0x7f020006;
		public static final int tts_speaker_title = 0x7f020007;
		public static final int tts_speed = 0x7f020008;
		public static final int tts_speed_title = 0x7f020009;
		public static final int tts_volume = 0x7f02000a;
		public static final int tts_volume_title = 0x7f02000b;
	}

	public static final class xml {
		private xml() {
		}

		public static final int tts_engine = 0x7f030000;
		public static final int tts_setting = 0x7f030001;
	}
}
