/*
 * A study entry panel that registers itself as its study panel's menu item and calls onShown each
 * time its button fires.
 */
package velox.bookmap;

@SuppressWarnings("serial")
class StudyItem extends ItemPanel {

    public StudyPanel owner;

    public StudyItem(StudyPanel studyPanel, String id) {
        super(studyPanel.getStudyName(), true, true, null, id, "InternalStudy");
        this.owner = studyPanel;
        studyPanel.setMenuItem(this);

        button.addActionListener(e -> studyPanel.onShown());
    }

}
