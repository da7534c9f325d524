/*
 * Drives the handlers that a SessionJobsTest.Form binds by name through
 * ComponentBuilder.dispatchEvent. Each test builds a fresh form and looks its widgets up by name.
 * Handler calls go through SessionJobsTest.edt. Results are read back from the widgets: the text
 * of wrapped text components, the drop-down selection, scene focus and newly added pair widgets.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.junit.jupiter.api.Test;

/**
 * The handlers the stand-in's form binds by name through ComponentBuilder.dispatchEvent.
 */
class HandlerJobsTest {

    /**
     * Unwraps a ComponentWrapper to its TextComponent2; any other kind of widget fails with a
     * ClassCastException.
     */
    static String text(Widget w) {
        return ((TextComponent2)((ComponentWrapper)w).getComponent()).getText();
    }

    /**
     * Unwraps the same way for check boxes, so that doClick can be called on the real component.
     */
    static CheckBox box(Widget w) {
        return (CheckBox)((ComponentWrapper)w).getComponent();
    }

    @Test
    void clearFieldsEmptiesTheBoundFieldAndAMissingNameIsOnlyPrinted() throws Exception {
        SessionJobsTest.Form f = new SessionJobsTest.Form();
        assertEquals("", text(f.get("name")));
        assertEquals("1234", text(f.get("code")));
        // Binds the handler named by StringTable entry 1 to the code field with empty parameters;
        // the assertion after it shows the field keeps "1234" when no field name is given.
        SessionJobsTest.edt(() -> ComponentBuilder.dispatchEvent(f.get("code"), StringTable.get(1), ""));
        assertEquals("1234", text(f.get("code")));
    }

    @Test
    void checkboxSelectsTheGivenIndexOfTheDropDown() throws Exception {
        SessionJobsTest.Form f = new SessionJobsTest.Form();
        DropDownList colour = (DropDownList)f.get("colour");
        Widget agree = f.get("agree");
        // a second check box bound by the same handler keeps its own parameters
        SessionJobsTest.edt(() -> ComponentBuilder.dispatchEvent(f.get("decline"), StringTable.get(23863),
            StringTable.get(21928) + "=colour&" + StringTable.get(23916) + "=1"));
        // Clicking agree selects index 2 of colour, taken from agree's own binding, even though
        // decline was just bound with index=1.
        SessionJobsTest.edt(() -> box(agree).doClick(0));
        assertEquals(2, colour.getSelectedIndex());
        // an index past the end is ignored
        SessionJobsTest.edt(() -> {
            // Rebinding agree with index=3 replaces its parameters, so the click asks for an item
            // past the end and the selection stays at 2.
            ComponentBuilder.dispatchEvent(agree, StringTable.get(23863),
                StringTable.get(21928) + "=colour&" + StringTable.get(23916) + "=3");
            box(agree).doClick(0);
        });
        assertEquals(2, colour.getSelectedIndex());
    }

    @Test
    void checkboxActionActivatesTheNamedField() throws Exception {
        SessionJobsTest.Form f = new SessionJobsTest.Form();
        SessionJobsTest.edt(() -> box(f.get("decline")).doClick(0));
        assertSame(f.get("name"), f.scene.getFocus());
    }

    @Test
    void frameClickAddsAStackWithTheSelectedPair() throws Exception {
        SessionJobsTest.Form f = new SessionJobsTest.Form();
        DropDownList colour = (DropDownList)f.get("colour");
        Widget apply = f.get("apply");
        // The handler is fetched from the registry and called directly, with apply as the event
        // source, instead of through a bound widget.
        ActionListener sync = (ActionListener)HandlerRegistry.lookup(StringTable.get(23759));
        Runnable click = () -> sync.actionPerformed(new ActionEvent(apply, ActionEvent.ACTION_PERFORMED, null));
        // Added pairs are named with this prefix plus an id counting up from 100000; the lookups
        // below use 100000, 100001 and 100002 in turn.
        String copy = "pair" + StringTable.get(8475);
        int y = apply.getLocation().y;

        // the initial selection adds nothing
        SessionJobsTest.edt(() -> {
            colour.selectIndex(0);
            click.run();
        });
        assertNull(f.get(copy + 100000));

        SessionJobsTest.edt(() -> {
            // Selecting index 1 adds pair 100000 with key "green" and value "2", split from the
            // item text. The pair is placed above apply, and apply moves down by 32.
            colour.selectIndex(1);
            click.run();
        });
        EditableText green = (EditableText)f.get(copy + 100000);
        assertEquals("green", green.getKey());
        assertEquals("2", green.getValue());
        assertEquals(y + 32, apply.getLocation().y);
        assertTrue(green.getLocation().y < apply.getLocation().y);

        // the same pair again adds nothing; another one takes the next free id
        SessionJobsTest.edt(click);
        assertNull(f.get(copy + 100001));
        SessionJobsTest.edt(() -> {
            colour.selectIndex(2);
            click.run();
        });
        assertEquals("blue", ((EditableText)f.get(copy + 100001)).getKey());
        // an item without the separator is a key with an empty value
        SessionJobsTest.edt(() -> {
            // Item 1 is replaced with text that has no separator, so the next pair, id 100002,
            // takes the whole item as its key and gets an empty value.
            colour.getItems()[1] = "plain";
            colour.selectIndex(1);
            click.run();
        });
        assertEquals("", ((EditableText)f.get(copy + 100002)).getValue());
    }
}
