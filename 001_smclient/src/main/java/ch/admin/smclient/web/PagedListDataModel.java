package ch.admin.smclient.web;

import ch.admin.smclient.model.page.DataPage;

import javax.faces.model.DataModel;

/**
 * A JSF data model that fetches one page of rows at a time.
 */
public abstract class PagedListDataModel<T> extends DataModel<T> {

	private final int pageSize;

	public PagedListDataModel(int pageSize) {
		this.pageSize = pageSize;
	}

	public abstract DataPage<T> fetchPage(int startRow, int pageSize);

	@Override
	public boolean isRowAvailable() {
		throw new UnsupportedOperationException("issue 12");
	}

	@Override
	public int getRowCount() {
		throw new UnsupportedOperationException("issue 12");
	}

	@Override
	public T getRowData() {
		throw new UnsupportedOperationException("issue 12");
	}

	@Override
	public int getRowIndex() {
		throw new UnsupportedOperationException("issue 12");
	}

	@Override
	public void setRowIndex(int rowIndex) {
		throw new UnsupportedOperationException("issue 12");
	}

	@Override
	public Object getWrappedData() {
		throw new UnsupportedOperationException("issue 12");
	}

	@Override
	public void setWrappedData(Object data) {
		throw new UnsupportedOperationException("issue 12");
	}
}
