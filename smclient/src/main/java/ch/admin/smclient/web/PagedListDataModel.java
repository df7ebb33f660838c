package ch.admin.smclient.web;

import ch.admin.smclient.model.page.DataPage;

import javax.faces.model.DataModel;

/**
 * A JSF data model that fetches one page of rows at a time. A row outside the current page fetches
 * the page holding it. Setting the row index to -1, as a table does before and after each pass over
 * its rows, drops the current page, so the next pass fetches anew and sees changed filters.
 */
public abstract class PagedListDataModel<T> extends DataModel<T> {

	private final int pageSize;

	private int rowIndex = -1;

	private DataPage<T> page;

	public PagedListDataModel(int pageSize) {
		this.pageSize = pageSize;
	}

	public abstract DataPage<T> fetchPage(int startRow, int pageSize);

	/**
	 * The page holding the current row (the first page when no row is selected), fetched if needed.
	 */
	private DataPage<T> getPage() {
		int row = Math.max(rowIndex, 0);
		if (page == null || row < page.getStartRow() || row >= page.getStartRow() + page.getData().size()) {
			page = fetchPage(row - row % pageSize, pageSize);
		}
		return page;
	}

	@Override
	public boolean isRowAvailable() {
		return rowIndex >= 0 && rowIndex - getPage().getStartRow() < getPage().getData().size();
	}

	@Override
	public int getRowCount() {
		return getPage().getDatasetSize();
	}

	@Override
	public T getRowData() {
		if (!isRowAvailable()) {
			throw new IllegalArgumentException("no row at index " + rowIndex);
		}
		return page.getData().get(rowIndex - page.getStartRow());
	}

	@Override
	public int getRowIndex() {
		return rowIndex;
	}

	@Override
	public void setRowIndex(int rowIndex) {
		if (rowIndex == -1) {
			page = null;
		}
		this.rowIndex = rowIndex;
	}

	/**
	 * The current page, a DataPage.
	 */
	@Override
	public Object getWrappedData() {
		return page;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setWrappedData(Object data) {
		page = (DataPage<T>) data;
	}
}
