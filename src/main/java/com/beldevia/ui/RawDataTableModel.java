/*
 * Supplies a JTable with one row per trial of a test, with columns for the trial number, target or
 * nontarget, response times and error types. offset and length mark the window of trials shown.
 * setBlock moves the window to a quarter, a half or all trials, clipped to the responses recorded.
 * Responses and their error types are fetched once at construction using the given anticipatory
 * time.
 */
package com.beldevia.ui;

import com.beldevia.data.Response;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;

import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class RawDataTableModel extends AbstractTableModel {

    private final static String[] columnNames = new String[]{"ISI", "Stimulus", "Time", "Errors"};
    private final TestInfo test;
    private final TestPattern pattern;
    private final List<Response> responses;
    private final List<Set<Response.Type>> errors;
    /**
     * offset is the index of the first trial shown and length is the row count; together they
     * start out covering every response.
     */
    private int offset;
    private int length;

    public RawDataTableModel(TestInfo test, int anticipatoryTime) {
        this.test = test;
        pattern = TestPattern.getForTest(test);
        responses = test.getResponses();
        errors = test.getTypes(anticipatoryTime);
        offset = 0;
        length = responses.size();
    }

    /**
     * Creates line of time(s) for output.
     *
     * @param r responses
     * @return line for responses
     */
    private String times(Response r) {
        // Joins the times with commas; for example, times 312 and 540 give "312 ms, 540 ms", and
        // no times give an empty string.
        StringBuffer b = new StringBuffer();
        boolean first = true;
        for (Integer time : r.getTimes()) {
            if (!first) {
                b.append(", ");
            }
            b.append(time).append(" ms");
            first = false;
        }
        return b.toString();
    }

    public void setBlock(int block) {
        // Format 6 tests use block indices shifted by four.
        if(test.getFormat()==6)
        	block+=4;
        switch (block) {
            case 0:
            case 1:
            case 2:
            case 3:
                // quarters: one section of the pattern each
                length = pattern.sectionSize();
                offset = block * length;
                break;
            case 4:
            case 5:
                // halves of the pattern
                length = pattern.size() / 2;
                // For example, a pattern size of 400 and block 5 give length 200 starting at
                // offset 200.
                offset = (block-4) * length;
                break;
            default:
                // view all trials
                length = responses.size();
                offset = 0;
                break;
        }
        // if the selected block is beyond our list of responses, limit the
        // view to the responses available
        if (offset > responses.size()) {
            length = 0;
        } else if (offset + length > responses.size()) {
            length = responses.size() - offset;
        }
        // Makes the JTable ask again for the row count and every cell.
        fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public int getRowCount() {
        return length;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // row is relative to the window; isi is the trial's absolute index, shown 1-based in
        // column 0.
        int isi = row + offset;
        if (isi >= responses.size()) {
            return null;
        }
        Response r = responses.get(isi);
        switch (col) {
            case 0:
                return isi + 1;
            case 1:
                return pattern.isTarget(isi) ? "Target" : "Nontarget";
            case 2:
                return times(r);
            case 3:
                // errors is indexed in step with responses, so isi picks the error types of the
                // same trial.
                return Response.errorString(errors.get(isi), ", ");
            default:
                return null;
        }
    }
}
