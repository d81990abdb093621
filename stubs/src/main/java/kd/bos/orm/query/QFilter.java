/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a condition on an entity path (=, !=, <>, <, <=, >, >=, in, not in, like, is null,
 * is not null) with and/or links evaluated left to right as the code reads: a.and(b).or(c) is
 * (a and b) or c. The data services evaluate it over flattened rows (kd.bos.orm.ORM).
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.ORM;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> links = new ArrayList<>();
    private final List<Boolean> linkIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return link(true, filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return link(true, new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return link(false, filter);
    }

    public QFilter or(String property, String cp, Object value) {
        return link(false, new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    private QFilter link(boolean and, QFilter filter) {
        links.add(filter);
        linkIsAnd.add(and);
        return this;
    }

    /** Stand-in evaluation: values gives the value of a property path on the row being tested. */
    public boolean test(Function<String, Object> values) {
        boolean result = ORM.matches(values.apply(property), cp, value);
        for (int i = 0; i < links.size(); i++) {
            result = linkIsAnd.get(i) ? result && links.get(i).test(values) : result || links.get(i).test(values);
        }
        return result;
    }

    /** Adds the property paths of this filter and of its links. */
    public void collectProperties(Collection<String> into) {
        into.add(property);
        for (QFilter link : links) {
            link.collectProperties(into);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ')
                .append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
        for (int i = 0; i < links.size(); i++) {
            text.append(linkIsAnd.get(i) ? " and " : " or ").append(links.get(i));
        }
        return text.append(')').toString();
    }
}
