/*
 * Holds the sort state for a table viewer: the current and default SortInfo, plus a value
 * converter. Both setters replace null with a fresh SortInfo, so neither field is ever null. A
 * fresh SortInfo means no direction, a FIELD column, an empty name and no field path.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

import t3.utils.DBValueConverter;
import t3.utils.document.Field;

public class DocsTableViewComparator extends ViewerComparator
{
	public static enum ColumnType {
		FIELD,
		ID_FIELD,
		ARRAY_INDEX,
		ARRAY_ELEMENT_VALUE,
	}
	
	public static class SortInfo
	{		
		public int direction = SWT.NONE;
		public ColumnType columnType = ColumnType.FIELD;
		public String colName = "";
		public List<Field> fieldPath = null;
		
		@Override
		protected SortInfo clone() {
			SortInfo clone = new SortInfo();			
			clone.direction = direction;
			clone.columnType = columnType;
			clone.colName = new String(colName);
						
			if (fieldPath != null) {				
				clone.fieldPath = new ArrayList<>();
				for (Field field : fieldPath) {
					clone.fieldPath.add(field);
				}				
			}
						
			return clone;
		}
		
	}
	
	protected SortInfo currSortInfo = new SortInfo();
	protected SortInfo defaultSortInfo = new SortInfo();
	protected DBValueConverter toStringConverter;
	
	public DocsTableViewComparator(DBValueConverter toStringConverter)
	{
		super();
		this.toStringConverter = toStringConverter;
	}
	
	public void setCurrSortInfo(SortInfo currSortInfo)
	{
		if (currSortInfo == null) {
			currSortInfo = new SortInfo();
		}
		
		this.currSortInfo = currSortInfo;
	}

	public void setDefaultSortInfo(SortInfo defaultSortInfo)
	{
		if (defaultSortInfo == null) {
			defaultSortInfo = new SortInfo();
		}
		
		this.defaultSortInfo = defaultSortInfo;
	}
	
	/**
	 * Cycles the direction from NONE to DOWN to UP and back to NONE; any other value also becomes
	 * NONE.
	 */
	public static int toggleDirection(int direction)
	{
		if (direction == SWT.NONE) {
			direction = SWT.DOWN;
		} else if (direction == SWT.DOWN) {
			direction = SWT.UP;
		} else {
			direction = SWT.NONE;
		}				
				
		return direction;
	}
	
}
