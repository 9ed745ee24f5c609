/*
 * Keeps a per-thread page request. A caller sets the page and size before a query, and
 * PageInterceptor reads both values and then clears them. Each read returns -1 when nothing is
 * set.
 */
package com.obrifen.mybatis;

/**
 * mybatis.PageHelper
 *
 */
public final class PageHelper {

	/**
	 * 当前线程的分页信息
	 * 
	 */
	private static final ThreadLocal<PageInfo> CURRENT_PAGE_INFO = new ThreadLocal<PageHelper.PageInfo>();

	private PageHelper() {
	}

	public static void page(int page) {
		// A size of -1 lets PageInterceptor use its configured default, because it replaces any
		// size below 1.
		PageHelper.page(page, -1);
	}

	public static void page(int page, int pageSize) {
		if (CURRENT_PAGE_INFO.get() != null) {
			CURRENT_PAGE_INFO.remove();
		}
		CURRENT_PAGE_INFO.set(new PageInfo(page, pageSize));
	}

	static int getCurrentPage() {
		return (CURRENT_PAGE_INFO.get() == null) ? -1 : CURRENT_PAGE_INFO
				.get().getPage();
	}

	static int getCurrentPageSize() {
		return (CURRENT_PAGE_INFO.get() == null) ? -1 : CURRENT_PAGE_INFO
				.get().getPageSize();
	}

	static void clearCurrentPageInfo() {
		CURRENT_PAGE_INFO.remove();
	}

	private static class PageInfo {
		private int page = 1;
		private int pageSize = 10;

		protected PageInfo(int page, int pageSize) {
			// A page below 1 is stored as 1, so page(0, 20) keeps page 1 and size 20. The size is
			// stored exactly as given.
			this.page = page < 1 ? 1 : page;
			this.pageSize = pageSize;
		}

		protected int getPage() {
			return this.page;
		}

		protected int getPageSize() {
			return this.pageSize;
		}
	}
}
