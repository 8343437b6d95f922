/*
 * Immutable set of ad options: enabled, visible and cacheable flags, count, offset, max limit and
 * an AdConfig. Only the nested builder can make one, since the constructor is package-private.
 * Callers chain builder setters, then build() copies each builder field into the final fields, so
 * later builder changes do not reach an already built instance.
 */
package app.ads;

import app.admodel.AdConfig;

@Deprecated
public final class AdOptions {
	private final boolean enabled, visible, cacheable;
	private final int maxLimit, offset, count;
	private final AdConfig config;

	/**
	 * Copies the seven builder fields through the static read helpers; each is independent, so
	 * their order does not matter.
	 */
	AdOptions(AdOptionsBuilder builder, AdInternals accessor) {
		enabled = AdOptionsBuilder.readEnabled(builder);
		maxLimit = AdOptionsBuilder.readMaxLimit(builder);
		offset = AdOptionsBuilder.readOffset(builder);
		visible = AdOptionsBuilder.readVisible(builder);
		count = AdOptionsBuilder.readCount(builder);
		config = AdOptionsBuilder.readConfig(builder);
		cacheable = AdOptionsBuilder.readCacheable(builder);
	}

	public int getCount() {
		return count;
	}

	@Deprecated
	public int getMaxLimit() {
		return maxLimit;
	}

	public int getOffset() {
		return offset;
	}

	public AdConfig getConfig() {
		return config;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public final boolean isCacheable() {
		return cacheable;
	}

	/**
	 * Mutable builder. Unset fields keep these defaults: disabled, not visible, not cacheable,
	 * count 1, offset 0, maxLimit -1 and a null config.
	 */
	public static final class AdOptionsBuilder {
		private boolean enabled = false;
		private int maxLimit = -1;
		private int offset = 0;
		private boolean visible = false;
		private int count = 1;
		private AdConfig config;
		private boolean cacheable = false;

		public AdOptionsBuilder setCount(int count) {
			this.count = count;
			return this;
		}

		@Deprecated
		public AdOptionsBuilder setMaxLimit(int maxLimit) {
			this.maxLimit = maxLimit;
			return this;
		}

		public AdOptionsBuilder setOffset(int offset) {
			this.offset = offset;
			return this;
		}

		public AdOptionsBuilder setCacheable(boolean isCacheable) {
			cacheable = isCacheable;
			return this;
		}

		public AdOptionsBuilder setVisible(boolean visible) {
			this.visible = visible;
			return this;
		}

		public AdOptionsBuilder setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public AdOptionsBuilder setConfig(AdConfig config) {
			this.config = config;
			return this;
		}

		/**
		 * Each call yields a new instance holding the builder's current values, so one builder can
		 * produce several options objects; the AdConfig reference itself is shared, not copied.
		 */
		public AdOptions build() {
			return new AdOptions(this, null);
		}

		//Getters
		static int readCount(AdOptionsBuilder builder) {return builder.count;}

		static int readMaxLimit(AdOptionsBuilder builder) {return builder.maxLimit;}

		static int readOffset(AdOptionsBuilder builder) {return builder.offset;}

		static AdConfig readConfig(AdOptionsBuilder builder) {return builder.config;}

		static boolean readVisible(AdOptionsBuilder builder) {return builder.visible;}

		static boolean readEnabled(AdOptionsBuilder builder) {return builder.enabled;}

		static boolean readCacheable(AdOptionsBuilder builder) {return builder.cacheable;}
	}
}
