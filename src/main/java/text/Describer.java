/*
 * Collects name=value pairs into a StringBuilder that starts as the simple class name and a brace.
 * toString adds the closing brace without storing it, so more pairs can still be appended
 * afterwards. Example: add(1, "a").addInt(2, "b") on an object of class X gives "X{a=1, b=2}".
 */
package text;

/**
 * Builds toString() texts of the form {@code Name{field=value, other=value}}.
 */
public final class Describer {

    private Describer() {
    }

    public static DescriptionBuilder describe(Object target) {
        // A null target throws NullPointerException here.
        return new DescriptionBuilder(target.getClass().getSimpleName());
    }

    public static final class DescriptionBuilder {
        public final StringBuilder text;
        public boolean empty = true;

        public DescriptionBuilder(String name) {
            this.text = new StringBuilder(name).append('{');
        }

        /**
         * The value comes first and its name second.
         */
        public DescriptionBuilder append(Object value, String name) {
            // Only the first pair skips the separator; after it, empty stays false.
            if (!empty) {
                text.append(", ");
            }
            empty = false;
            text.append(name).append('=').append(value);
            return this;
        }

        public DescriptionBuilder appendInt(int value, String name) {
            return append(String.valueOf(value), name);
        }

        public DescriptionBuilder add(Object value, String name) {
            return append(value, name);
        }

        public DescriptionBuilder addInt(int value, String name) {
            return appendInt(value, name);
        }

        @Override
        public String toString() {
            return text.toString() + '}';
        }
    }
}
