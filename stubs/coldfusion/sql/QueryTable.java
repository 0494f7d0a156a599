// Stand-in for the application server's query result: rows held in memory, read with a cursor.
package coldfusion.sql;

public class QueryTable {
	private final String[] columnNames;
	private final Object[][] rows;
	private int row = -1;

	public QueryTable(String[] columnNames, Object[][] rows) {
		this.columnNames = columnNames;
		this.rows = rows;
	}

	public int getRowCount() {
		return rows.length;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public boolean next() {
		return ++row < rows.length;
	}

	public Object getObject(int column) {
		return rows[row][column - 1];
	}
}
