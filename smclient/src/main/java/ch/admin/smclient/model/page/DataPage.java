package ch.admin.smclient.model.page;

import java.util.List;

/**
 * One page of a larger list: the size of the whole list, the row this page starts at and its rows.
 */
public class DataPage<T> {

	private final int datasetSize;

	private final int startRow;

	private final List<T> data;

	public DataPage(int datasetSize, int startRow, List<T> data) {
		this.datasetSize = datasetSize;
		this.startRow = startRow;
		this.data = data;
	}

	public int getDatasetSize() {
		return datasetSize;
	}

	public int getStartRow() {
		return startRow;
	}

	public List<T> getData() {
		return data;
	}
}
