/*
 * Shows one test's results: on the left, a radio button per group (T, H1, H2, Q1–Q4) and a grid
 * that compares session figures with norms; on the right, a table of each trial's raw data. The
 * constructor loads norms once (null on IOException), computes per-group Analysis statistics, and
 * enables as many buttons as there are statistics entries. It then builds the RawDataTableModel
 * and the first grid for Group.T. Choosing a button calls showBlock, which turns the group into a
 * block index, points the table model at that block and rebuilds the grid held in statsTop.
 */
package com.beldevia.ui;

import com.beldevia.data.Norms;
import com.beldevia.data.SessionSettings;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.util.MeanVariance;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Panel displaying raw data from a test.
 */
public class RawDataPanel extends JPanel {

    /**
     * Groups selectable in the data view, in display order.
     */
    private static final Group[] blockGroups = new Group[]{Group.T, Group.H1, Group.H2, Group.Q1, Group.Q2, Group.Q3, Group.Q4};
    /**
     * Per-group statistics of the test. May be null.
     */
   private final Map<Group, Analysis> stats;
    /**
     * Shared by the JTable and showBlock, which moves its window of visible trials.
     */
    private final RawDataTableModel rawDataTableModel;
    /**
     * Holds the grid that recalcStats adds; showBlock removes component 0 before asking for a new
     * one so grids do not stack.
     */
    private final JPanel statsTop;
    /**
     * Norms, if included with the test.
     */
    private final Map<Norms, Map<Group, MeanVariance>> norms;
    /**
     * The test's stimulus pattern, which gives each block's target count.
     */
    private final TestPattern pattern;

    public RawDataPanel(TestInfo test) {

        super(new BorderLayout());

        // A local is needed because the final field may be assigned only once, and the assignment
        // depends on whether getNorms throws.
        Map<Norms, Map<Group, MeanVariance>> norms;
        try {
            norms = test.getNorms();
        } catch (IOException e) {
            norms = null;
        }
        this.norms = norms;
        Box blocks = Box.createVerticalBox();
        blocks.setBorder(BorderFactory.createTitledBorder("Data View"));

        ButtonGroup blocksGroup = new ButtonGroup();

        // Buttons are made in blockGroups order. T is always selected first, even if it ends up
        // disabled.
        boolean firstBlock = true;
        int num_blocks = 0;

        stats = Analysis.analyze(test, SessionSettings.DEFAULT_ANTICIPATORY_TIME);

        for (final Group g : blockGroups) {
            JRadioButton block = new JRadioButton(new AbstractAction(g.name()) {
                @Override
				public void actionPerformed(ActionEvent e) {
                    // The button's action command defaults to its text, the group name, so
                    // Group.valueOf recovers the group.
                    showBlock(test, Group.valueOf(e.getActionCommand()));
                }
            });
            blocks.add(block);
            blocksGroup.add(block);
            if (firstBlock) {
                block.setSelected(true);
            }
            firstBlock = false;
            // num_blocks counts the enabled buttons until it reaches stats.size(); for example,
            // three entries enable T, H1 and H2 and disable Q1–Q4. When stats is null, every
            // button is disabled.
            if (stats != null && num_blocks != stats.size()) {
                // only as many groups are enabled as have statistics
                num_blocks++;
            } else {
                block.setEnabled(false);
            }
        }

        // Used by recalcStats to turn percentage norms into counts for whichever block is shown.
        pattern = TestPattern.getForTest(test);

        JPanel rawData = new JPanel(new BorderLayout());
        rawData.setBorder(BorderFactory.createTitledBorder("Raw Data"));        
        // Uses the same default anticipatory time as the statistics, so table errors and grid
        // counts agree.
        rawDataTableModel = new RawDataTableModel(test, SessionSettings.DEFAULT_ANTICIPATORY_TIME);
        JTable table = new JTable(rawDataTableModel);
        table.getTableHeader().setReorderingAllowed(false);
        DefaultTableCellRenderer rightAlign = new DefaultTableCellRenderer();
        rightAlign.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        DefaultTableCellRenderer centerAlign = new DefaultTableCellRenderer();
        centerAlign.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        TableColumnModel colModel = table.getColumnModel();
        // The ISI and Stimulus columns are capped in width so the Time column gets the spare
        // space.
        colModel.getColumn(0).setMaxWidth(40);
        colModel.getColumn(0).setPreferredWidth(40);
        colModel.getColumn(0).setCellRenderer(rightAlign);
        colModel.getColumn(1).setMaxWidth(80);
        colModel.getColumn(1).setPreferredWidth(80);
        colModel.getColumn(1).setCellRenderer(centerAlign);
        colModel.getColumn(2).setPreferredWidth(80);
        rawData.add(new JScrollPane(table));

        statsTop = new JPanel(new BorderLayout());
        // With seven statistics entries this passes block 6, which is below stats.size() and so
        // allowed. With no entries it passes -1, recalcStats returns at once, and no grid is
        // added.
        recalcStats(num_blocks - 1, Group.T);

        JPanel topLeft = new JPanel(new BorderLayout());

        JPanel left = new JPanel(new BorderLayout());
        left.add(statsTop, BorderLayout.NORTH);
        left.add(blocks, BorderLayout.SOUTH);
        topLeft.add(left, BorderLayout.NORTH);

        add(topLeft, BorderLayout.WEST);
        add(rawData, BorderLayout.CENTER);
        
    }

    /**
     * g always comes from blockGroups, so the search stops inside the array. b then becomes g's
     * ordinal in the Group enum.
     */
    private void showBlock(TestInfo test, Group g) {
        int b;
        for (b = 0; !blockGroups[b].equals(g); b++);
        b=blockGroups[b].ordinal();
        // Format 6 tests use block indices shifted by four.
    	if(test.getFormat()==6)
    		b-=4;
        // For format 6 setBlock adds the four back, so the table gets the ordinal while
        // recalcStats gets the shifted index.
        rawDataTableModel.setBlock(b);
        statsTop.remove(0);
        recalcStats(b, g);
        statsTop.revalidate();
    }

    /**
     * Recalculates statistics based on which block is being shown.
     *
     * @param block block to show
     */
    private void recalcStats(int block, Group g) {
        // The norms and the session statistics are both looked up by group.
        if (stats == null || block < 0 || stats.size() <= block) {
            // no statistics for this block
            return;
        }
        // The statistics are looked up by group; block is used only for the bounds check and for
        // pattern.targets.
        Analysis analysis = stats.get(g);
        // A quarter is one section of a four-section pattern, a half is half the pattern.
        int targets = pattern.targets(block);
        // Nontargets are the trials in the span minus its targets: the whole pattern for T, half
        // of it for H1 and H2, one section otherwise. For example, if size() were 400 with 36
        // targets in the block, H1 gives 200 − 36 = 164.
        int nontargets = (g == Group.T ? pattern.size() : g == Group.H1 || g == Group.H2 ? pattern.size() / 2
                : pattern.sectionSize()) - targets;
        String normCorrectLabel = "";
        String normVarianceLabel = "";
        String normCommissionsLabel = "";
        String normOmissionsLabel = "";
        // Without norms, the four norm cells stay empty labels.
        if (norms != null) {
            normCorrectLabel = String.format("%.1f",
                    norms.get(Norms.RESPONSE).get(g).getMean());
            normVarianceLabel = String.format("%.1f",
                    norms.get(Norms.VARIABILITY).get(g).getMean());
            // commission and omission norms are percentages and must be converted
            // to counts for raw data reporting
            Map<Group, MeanVariance> commissionNorms = norms.get(Norms.COMMISSION);
            // For example, a commission norm mean of 2.5 with 164 nontargets gives 2.5 × 164 / 100
            // = 4.1 expected commissions.
            double normCommissions = commissionNorms.get(g).getMean()*nontargets/100;
            normCommissionsLabel = String.format("%.1f", normCommissions);
            Map<Group, MeanVariance> omissionNorms = norms.get(Norms.OMISSION);
            double normOmissions = omissionNorms.get(g).getMean()*targets/100;
            normOmissionsLabel = String.format("%.1f", normOmissions);
        }

        // The grid fills row by row in four columns (caption, session value, norm, unit), after a
        // header row. Ant and Mult have no norms and show "--".
        JPanel stats = new JPanel(new GridLayout(0, 4));
        stats.setBorder(BorderFactory.createTitledBorder("Raw Norming Comparision"));
        stats.add(new JLabel());
        stats.add(new JLabel("Session", JLabel.RIGHT));
        stats.add(new JLabel("Norms", JLabel.RIGHT));
        stats.add(new JLabel(" Units"));
        stats.add(new JLabel("RT:", JLabel.RIGHT));
        stats.add(new JLabel(String.format("%.1f",
                analysis.getCorrectResponse().getMean()),
                JLabel.RIGHT));
        stats.add(new JLabel(normCorrectLabel,JLabel.RIGHT));
        stats.add(new JLabel(" ms"));
        stats.add(new JLabel("Var:", JLabel.RIGHT));
        // The Var row shows the session's standard deviation of correct response times beside the
        // mean of the VARIABILITY norm.
        stats.add(new JLabel(String.format("%.1f",
                analysis.getCorrectResponse().getStddev()),
                JLabel.RIGHT));
        stats.add(new JLabel(normVarianceLabel,JLabel.RIGHT));
        stats.add(new JLabel(" ms"));
        stats.add(new JLabel("Comm:", JLabel.RIGHT));
        stats.add(new JLabel(Long.toString(
                analysis.getCommissionTimes().getResponseCount()),
                JLabel.RIGHT));
        stats.add(new JLabel(normCommissionsLabel, JLabel.RIGHT));
        stats.add(new JLabel(" #"));
        stats.add(new JLabel("Om:", JLabel.RIGHT));
        stats.add(new JLabel(Integer.toString(analysis.getOmission()),
                JLabel.RIGHT));
        stats.add(new JLabel(normOmissionsLabel, JLabel.RIGHT));
        stats.add(new JLabel(" #"));
        stats.add(new JLabel("Ant:", JLabel.RIGHT));
        // Anticipatory responses to nontargets and to targets are shown as one total.
        stats.add(new JLabel(Integer.toString(analysis.getAnticipatoryNontarget()
                + analysis.getAnticipatoryTarget()),
                JLabel.RIGHT));
        stats.add(new JLabel("--", JLabel.RIGHT));
        stats.add(new JLabel(" #"));
        stats.add(new JLabel("Mult:", JLabel.RIGHT));
        stats.add(new JLabel(Integer.toString(analysis.getMultiple()),
                JLabel.RIGHT));
        stats.add(new JLabel("--", JLabel.RIGHT));
        stats.add(new JLabel(" #"));
        // showBlock revalidates statsTop after this call so the new grid is laid out.
        statsTop.add(stats, BorderLayout.NORTH);
    }
}
