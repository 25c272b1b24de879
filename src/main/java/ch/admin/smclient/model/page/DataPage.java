/*
 * Holds one page of rows together with the size of the whole result and the index of the page's
 * first row, so a caller can work out page numbers; all three are fixed at construction.
 */
package ch.admin.smclient.model.page;

import java.util.List;

/**
 * One page of a longer result.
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
