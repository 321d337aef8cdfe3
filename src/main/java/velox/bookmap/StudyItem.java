package velox.bookmap;

@SuppressWarnings("serial")
class StudyItem extends ItemPanel {

    public StudyItem2 owner;

    public StudyItem(StudyItem2 studyItem2, String id) {
        super(studyItem2.getStudyName(), true, true, null, id, "InternalStudy");
        this.owner = studyItem2;
        // Registers this panel as the owner's menu item; the button calls the owner's onShown.
        studyItem2.setMenuItem(this);

        button.addActionListener(e -> studyItem2.onShown());
    }

}
