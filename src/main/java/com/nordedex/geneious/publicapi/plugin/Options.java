package com.nordedex.geneious.publicapi.plugin;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A set of options that a dialog shows and the user edits: labels, and string, boolean and radio options, in the
 * order they were added. Each value the user or code sets is kept in the user's preferences under the class the
 * options were made for, so that {@link #restorePreferences()} brings the last values back. Values also go to and
 * from XML.
 */
public class Options {
    /**
     * When this is null, values are never written to or restored from preferences.
     */
    private final Class<?> preferenceClass;
    private final List<Object> items = new ArrayList<Object>(); // String labels and Options in the order added
    /**
     * This fires on every value change, whether it comes from the user, from code, from
     * preferences or from XML.
     */
    private final SimpleListenerManager changeListeners = new SimpleListenerManager();

    /**
     * @param preferenceClass the class whose name keys the preferences these options' values are kept in
     */
    public Options(Class<?> preferenceClass) {
        this.preferenceClass = preferenceClass;
    }

    /**
     * How the choices of a {@link RadioOption} are laid out.
     */
    public enum Alignment {
        HORIZONTAL_ALIGN, VERTICAL_ALIGN
    }

    /**
     * One choice of a {@link RadioOption}: a name kept in preferences and XML, and a label shown to the user.
     */
    public static final class OptionValue {
        private final String name;
        private final String label;

        public OptionValue(String name, String label) {
            this.name = name;
            this.label = label;
        }

        String getName() {
            return name;
        }

        String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * One option: a name (unique within its Options), a label and a value.
     *
     * @param <V> the type of the value
     */
    public abstract static class Option<V> {
        private final String name;
        private final String label;
        /**
         * The value may be null. A null value is not written to preferences and is written to XML
         * as empty text.
         */
        private V value;
        private boolean enabled = true;
        /**
         * This is set when the option is added to an Options. Until then, setValue changes only
         * the value and the component.
         */
        private Options owner;
        private JComponent component;
        /**
         * This flag breaks loops. Showing a value in the component fires the component's listener,
         * and that listener would call setValue again.
         */
        private boolean updatingComponent = false;

        Option(String name, String label, V defaultValue) {
            this.name = name;
            this.label = label;
            this.value = defaultValue;
        }

        String getName() {
            return name;
        }

        String getLabel() {
            return label;
        }

        public V getValue() {
            return value;
        }

        /**
         * Sets the value, shows it in the option's component, keeps it in preferences and tells the listeners of the
         * options.
         */
        public void setValue(V newValue) {
            value = newValue;
            // The value is not shown again when the edit came from the component itself. Changing
            // a JTextField's text while its document listener is running throws
            // IllegalStateException.
            if (component != null && !updatingComponent) {
                updatingComponent = true;
                try {
                    showValue(component, newValue);
                } finally {
                    updatingComponent = false;
                }
            }
            // The owner is told even about edits from the component, so preferences and listeners
            // also see what the user typed.
            if (owner != null) {
                owner.valueChanged(this);
            }
        }

        /**
         * Lets the user edit the option, or not.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (component != null) {
                setComponentEnabled(component, enabled);
            }
        }

        /**
         * Called by the component when the user edits it.
         */
        void valueEdited(V newValue) {
            // Edits that arrive while a value is being shown only echo that value and are dropped.
            // Example: setText("abc") on a field holding "x" fires removeUpdate with "" and then
            // insertUpdate with "abc"; both are ignored.
            if (!updatingComponent) {
                updatingComponent = true;
                try {
                    setValue(newValue);
                } finally {
                    updatingComponent = false;
                }
            }
        }

        /**
         * The component is made on first use and then reused. A Swing component has only one
         * parent, so a second panel from getPanel takes it away from the first.
         */
        JComponent getComponent() {
            if (component == null) {
                component = createComponent();
                // This applies any setEnabled call made before the component existed.
                setComponentEnabled(component, enabled);
            }
            return component;
        }

        void setComponentEnabled(JComponent component, boolean enabled) {
            component.setEnabled(enabled);
        }

        /**
         * @return the value as kept in preferences and XML
         */
        abstract String valueToString(V value);

        /**
         * @return the value that {@link #valueToString} gave the text for, or null if the text is not one
         */
        abstract V valueFromString(String text);

        abstract JComponent createComponent();

        abstract void showValue(JComponent component, V value);
    }

    /**
     * An option whose value is text the user types.
     */
    public static class StringOption extends Option<String> {

        StringOption(String name, String label, String defaultValue) {
            super(name, label, defaultValue);
        }

        String valueToString(String value) {
            return value;
        }

        String valueFromString(String text) {
            return text;
        }

        JComponent createComponent() {
            final JTextField field = new JTextField(getValue(), 20);
            // Every keystroke sets the value, so preferences are written after each change.
            field.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    valueEdited(field.getText());
                }

                public void removeUpdate(DocumentEvent e) {
                    valueEdited(field.getText());
                }

                public void changedUpdate(DocumentEvent e) {
                    valueEdited(field.getText());
                }
            });
            return field;
        }

        void showValue(JComponent component, String value) {
            ((JTextField) component).setText(value);
        }
    }

    /**
     * An option the user turns on or off.
     */
    public static class BooleanOption extends Option<Boolean> {

        BooleanOption(String name, String label, Boolean defaultValue) {
            super(name, label, defaultValue);
        }

        String valueToString(Boolean value) {
            // The value must not be null here. valueChanged and valueText never pass null.
            return value.toString();
        }

        Boolean valueFromString(String text) {
            // Only the exact texts "true" and "false" are read. Anything else gives null, so the
            // option keeps its value, whereas Boolean.parseBoolean would turn it into false.
            return "true".equals(text) ? Boolean.TRUE : "false".equals(text) ? Boolean.FALSE : null;
        }

        JComponent createComponent() {
            final JCheckBox checkBox = new JCheckBox(getLabel(), getValue());
            // setSelected in showValue also fires this listener; valueEdited drops that echo.
            checkBox.addItemListener(e -> valueEdited(checkBox.isSelected()));
            return checkBox;
        }

        void showValue(JComponent component, Boolean value) {
            ((JCheckBox) component).setSelected(value);
        }
    }

    /**
     * An option whose value is one of several {@link OptionValue}s, shown as radio buttons. Other options can depend
     * on which choice is made: they are enabled only while it is (or is not) chosen.
     */
    public static class RadioOption extends Option<OptionValue> {
        /**
         * Where the options that depend on a choice are shown: below all the choices, or right of their own choice.
         */
        public enum DependentPosition {
            BELOW, RIGHT
        }

        private final OptionValue[] values;
        private final Alignment alignment;
        /**
         * These maps are keyed by the dependent, so adding the same dependent again replaces its
         * earlier choice. Insertion order sets the order in which dependents appear beside a
         * choice.
         */
        private final Map<Option<?>, OptionValue> dependentChoices = new LinkedHashMap<Option<?>, OptionValue>();
        private final Map<Option<?>, Boolean> dependentEnabledWhenChosen = new LinkedHashMap<Option<?>, Boolean>();
        private DependentPosition dependentPosition = DependentPosition.BELOW;

        RadioOption(String name, String label, OptionValue[] values, OptionValue defaultValue, Alignment alignment) {
            super(name, label, defaultValue);
            // The array is cloned so that later changes to the caller's array don't change the
            // choices.
            this.values = values.clone();
            this.alignment = alignment;
        }

        /**
         * Makes {@code dependent} enabled only while {@code choice} is chosen (if {@code enabledWhenChosen}) or only
         * while it is not.
         */
        public void addDependent(OptionValue choice, Option<?> dependent, boolean enabledWhenChosen) {
            dependentChoices.put(dependent, choice);
            dependentEnabledWhenChosen.put(dependent, enabledWhenChosen);
            // This applies at once, so the dependent matches the current choice without waiting
            // for a change.
            updateDependents();
        }

        /**
         * Set this before the component is made: createComponent reads it only once.
         */
        public void setDependentPosition(DependentPosition dependentPosition) {
            this.dependentPosition = dependentPosition;
        }

        @Override
        public void setValue(OptionValue newValue) {
            super.setValue(newValue);
            // This runs after the value is stored. It also runs for clicks, because valueEdited
            // calls setValue.
            updateDependents();
        }

        private void updateDependents() {
            for (Map.Entry<Option<?>, OptionValue> entry : dependentChoices.entrySet()) {
                // Choices are compared by identity, so the choice must be an instance from the
                // values array. valueFromString returns those instances, so restored values match.
                boolean chosen = entry.getValue() == getValue();
                // Example: the dependent is enabled when enabledWhenChosen is true and its choice
                // is chosen, or when enabledWhenChosen is false and its choice is not chosen.
                entry.getKey().setEnabled(chosen == dependentEnabledWhenChosen.get(entry.getKey()));
            }
        }

        String valueToString(OptionValue value) {
            return value.getName();
        }

        OptionValue valueFromString(String text) {
            for (OptionValue value : values) {
                if (value.getName().equals(text)) {
                    return value;
                }
            }
            return null;
        }

        JComponent createComponent() {
            JPanel panel = new JPanel();
            panel.setOpaque(false);
            // Any alignment other than VERTICAL_ALIGN lays the choices out horizontally, null
            // included.
            panel.setLayout(new BoxLayout(panel, alignment == Alignment.VERTICAL_ALIGN ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
            ButtonGroup group = new ButtonGroup();
            for (final OptionValue value : values) {
                final JRadioButton button = new JRadioButton(value.getLabel(), value == getValue());
                // showValue finds the button of a choice by this name.
                button.setActionCommand(value.getName());
                // Action events come from clicks, not from setSelected, so showValue causes no
                // echo here.
                button.addActionListener(e -> valueEdited(value));
                group.add(button);
                JComponent row = button;
                // With RIGHT, each button shares a row with the components of the options that
                // depend on its choice. getPanel then leaves those options out of its own rows.
                if (dependentPosition == DependentPosition.RIGHT) {
                    row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                    row.setOpaque(false);
                    row.add(button);
                    for (Map.Entry<Option<?>, OptionValue> entry : dependentChoices.entrySet()) {
                        if (entry.getValue() == value) {
                            row.add(entry.getKey().getComponent());
                        }
                    }
                }
                row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
                panel.add(row);
            }
            return panel;
        }

        void showValue(JComponent component, OptionValue value) {
            for (JRadioButton button : buttons(component)) {
                // The value must not be null once the component exists.
                button.setSelected(button.getActionCommand().equals(value.getName()));
            }
        }

        @Override
        void setComponentEnabled(JComponent component, boolean enabled) {
            for (JRadioButton button : buttons(component)) {
                button.setEnabled(enabled);
            }
        }

        /**
         * This looks only one level into row panels. The buttons of a dependent radio option sit
         * deeper, so they are neither shown nor enabled through this option.
         */
        private static List<JRadioButton> buttons(java.awt.Container container) {
            List<JRadioButton> buttons = new ArrayList<JRadioButton>();
            for (java.awt.Component child : container.getComponents()) {
                if (child instanceof JRadioButton) {
                    buttons.add((JRadioButton) child);
                } else if (child instanceof JPanel) {
                    for (java.awt.Component grandChild : ((JPanel) child).getComponents()) {
                        if (grandChild instanceof JRadioButton) {
                            buttons.add((JRadioButton) grandChild);
                        }
                    }
                }
            }
            return buttons;
        }

        boolean showsDependentBeside(Option<?> option) {
            return dependentPosition == DependentPosition.RIGHT && dependentChoices.containsKey(option);
        }
    }

    /**
     * Adds a line of text (may be HTML) shown to the user.
     */
    public void addLabel(String text) {
        items.add(text);
    }

    public StringOption addStringOption(String name, String label, String defaultValue) {
        return add(new StringOption(name, label, defaultValue));
    }

    public BooleanOption addBooleanOption(String name, String label, Boolean defaultValue) {
        return add(new BooleanOption(name, label, defaultValue));
    }

    public RadioOption addRadioOption(String name, String label, OptionValue[] values, OptionValue defaultValue, Alignment alignment) {
        return add(new RadioOption(name, label, values, defaultValue, alignment));
    }

    /**
     * The owner lets the option's changes reach preferences and change listeners.
     */
    private <T extends Option<?>> T add(T option) {
        ((Option<?>) option).owner = this;
        items.add(option);
        return option;
    }

    private List<Option<?>> getOptions() {
        List<Option<?>> options = new ArrayList<Option<?>>();
        for (Object item : items) {
            if (item instanceof Option) {
                options.add((Option<?>) item);
            }
        }
        return options;
    }

    /**
     * Tells the listener whenever the value of any of these options changes.
     */
    void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    private <V> void valueChanged(Option<V> option) {
        Preferences preferences = getPreferences();
        // A null value writes nothing, so the value kept last stays in preferences.
        if (preferences != null && option.getValue() != null) {
            preferences.put(option.getName(), option.valueToString(option.getValue()));
        }
        changeListeners.fire();
    }

    private Preferences getPreferences() {
        if (preferenceClass == null) {
            return null;
        }
        // Dots become path separators. Example: class a.b.C keeps its values in node
        // "Options/a/b/C" under this package's node.
        return Preferences.userNodeForPackage(Options.class).node("Options/" + preferenceClass.getName().replace('.', '/'));
    }

    /**
     * Sets each option to the value last kept in the user's preferences, if there is one.
     */
    public void restorePreferences() {
        Preferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        // Restoring goes through setValue, so the change listeners fire once for each option that
        // is restored.
        for (Option<?> option : getOptions()) {
            restore(option, preferences.get(option.getName(), null));
        }
    }

    private static <V> void restore(Option<V> option, String text) {
        if (text != null) {
            V value = option.valueFromString(text);
            // Text the option can't read, such as the name of a choice that is no longer offered,
            // is ignored, and the option keeps its value.
            if (value != null) {
                option.setValue(value);
            }
        }
    }

    /**
     * @return an element of the given name holding a child element, named after each option, with its value
     */
    public Element valuesToXML(String elementName) {
        Element element = new Element(elementName);
        for (Option<?> option : getOptions()) {
            // A null value is written as empty text. Read back, a string option gets "", while
            // boolean and radio options keep their values.
            element.addContent(new Element(option.getName()).setText(valueText(option)));
        }
        return element;
    }

    private static <V> String valueText(Option<V> option) {
        return option.getValue() == null ? "" : option.valueToString(option.getValue());
    }

    /**
     * Sets the options to the values in an element written by {@link #valuesToXML(String)}; options it has no
     * valid value for keep theirs.
     */
    public void valuesFromXML(Element element) {
        for (Option<?> option : getOptions()) {
            Element child = element.getChild(option.getName());
            if (child != null) {
                restore(option, child.getText());
            }
        }
    }

    /**
     * @return a new panel showing the labels and options, each option's component editing its value
     */
    public JPanel getPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        // Options shown beside a radio choice are collected first, so the loop below doesn't also
        // give them a row of their own.
        Set<Option<?>> shownBeside = new HashSet<Option<?>>();
        for (Option<?> option : getOptions()) {
            if (option instanceof RadioOption) {
                for (Option<?> other : getOptions()) {
                    if (((RadioOption) option).showsDependentBeside(other)) {
                        shownBeside.add(other);
                    }
                }
            }
        }
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(2, 2, 2, 2);
        for (Object item : items) {
            if (shownBeside.contains(item)) {
                continue;
            }
            // Each item takes one grid row. A label spans both columns; an option puts its label
            // in column 0 and its component in column 1.
            constraints.gridx = 0;
            if (item instanceof String) {
                constraints.gridwidth = 2;
                panel.add(new JLabel((String) item), constraints);
            } else {
                Option<?> option = (Option<?>) item;
                constraints.gridwidth = 1;
                // A check box shows its own label. An empty label leaves column 0 blank.
                if (!(option instanceof BooleanOption) && !option.getLabel().isEmpty()) {
                    panel.add(new JLabel(option.getLabel()), constraints);
                }
                constraints.gridx = 1;
                panel.add(option.getComponent(), constraints);
            }
            constraints.gridy++;
        }
        return panel;
    }
}
