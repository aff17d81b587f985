package com.belbeno.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.validation.Errors;
import org.springframework.validation.MapBindingResult;

/**
 * Checks the values of an object, one property at a time, and gathers the failures:
 * <pre>
 * new Validation&lt;&gt;(this)
 *     .property("name").value(m_name).isNotNull().withDefaultMessage()
 *     .property("port").value(m_port).optional().isNonNegative().withMessage("port.invalid", m_port)
 *     .enforce();
 * </pre>
 * Each check runs at once. A failure is recorded under the current property with the default
 * message code "validation.&lt;check&gt;" until {@link Value#withMessage(String, Object...)} names
 * another. {@link #enforce()} throws a {@link ValidationException} with all the failures.
 *
 * @param <T> The type of the checked object.
 */
public class Validation<T>
{
    private final String m_objectName;
    private final List<Failure> m_failures;
    private String m_property;

    /**
     * Starts the checks of a validatable object, typed by what it validates as.
     */
    public Validation(IValidatable<T> target)
    {
        this((Object)target);
    }

    /**
     * Starts the checks of the object.
     */
    public Validation(Object target)
    {
        m_objectName = target == null ? "object" : target.getClass().getSimpleName();
        m_failures = new ArrayList<>();
    }

    /**
     * Goes on with the checks of another validation, sharing its failures.
     */
    protected Validation(Validation<T> validation)
    {
        m_objectName = validation.m_objectName;
        m_failures = validation.m_failures;
    }

    /**
     * Names the property whose values the next checks are about.
     */
    public Validation<T> property(String name)
    {
        m_property = name;
        return this;
    }

    /**
     * Starts the checks of a value of the current property.
     */
    public <V> Value<T, V> value(V value)
    {
        return new Value<>(this, value, true);
    }

    /**
     * Starts checks that run only when the condition holds.
     */
    public When<T> when(boolean condition)
    {
        return new When<>(this, condition);
    }

    /**
     * Starts a check of several values together, such as {@link Value#isDefined()}.
     */
    public Value<T, Object[]> oneOf(Object... values)
    {
        return new Value<>(this, values, true);
    }

    /**
     * Reads better between checks; does nothing.
     */
    public Validation<T> and()
    {
        return this;
    }

    /**
     * Runs the checks of the given validatable objects, and of those in the given collections, and
     * adds their failures to these; nulls are skipped.
     */
    public Validation<T> allValid(Object... children)
    {
        for (Object child : children)
        {
            if (child instanceof Collection)
            {
                for (Object element : (Collection<?>)child)
                    addFailuresOf(element);
            }
            else
            {
                addFailuresOf(child);
            }
        }
        return this;
    }

    private void addFailuresOf(Object child)
    {
        if (child instanceof IValidatable)
        {
            Validation<?> validation = ((IValidatable<?>)child).validation();
            if (validation != null)
                m_failures.addAll(validation.m_failures);
        }
    }

    /**
     * Tells whether no check failed.
     */
    public boolean isValid()
    {
        return m_failures.isEmpty();
    }

    /**
     * Returns the failures: each names its property (when it has one), its message code and
     * arguments, and a default message.
     */
    public Errors getErrors()
    {
        Errors errors = new MapBindingResult(new HashMap<String, Object>(), m_objectName);
        for (Failure failure : m_failures)
        {
            if (failure.m_property != null)
                errors.rejectValue(failure.m_property, failure.m_code, failure.m_arguments, failure.m_defaultMessage);
            else
                errors.reject(failure.m_code, failure.m_arguments, failure.m_defaultMessage);
        }
        return errors;
    }

    /**
     * Fails with all the failures when a check failed.
     */
    public void enforce() throws ValidationException
    {
        if (!m_failures.isEmpty())
            throw new ValidationException(getErrors());
    }

    /**
     * Records a failure of the current property (of the object when there is none) and returns
     * it.
     */
    Failure fail(String check)
    {
        Failure failure = new Failure(m_property, "validation." + check,
            (m_property == null ? "The value" : "The " + m_property) + " failed the check " + check + ".");
        m_failures.add(failure);
        return failure;
    }

    /**
     * A failure, whose message can still be changed.
     */
    static final class Failure
    {
        private final String m_property;
        private String m_code;
        private Object[] m_arguments;
        private final String m_defaultMessage;

        Failure(String property, String code, String defaultMessage)
        {
            m_property = property;
            m_code = code;
            m_defaultMessage = defaultMessage;
        }

        void setMessage(String code, Object[] arguments)
        {
            m_code = code;
            m_arguments = arguments;
        }
    }

    /**
     * Checks that run only when a condition holds.
     */
    public static class When<T>
    {
        private final Validation<T> m_validation;
        private final boolean m_condition;

        When(Validation<T> validation, boolean condition)
        {
            m_validation = validation;
            m_condition = condition;
        }

        /**
         * Starts the checks of the value; they do nothing when the condition does not hold.
         */
        public <V> Value<T, V> then(V value)
        {
            return new Value<>(m_validation, value, m_condition);
        }
    }

    /**
     * The checks of one value.
     */
    public static class Value<T, V> extends Validation<T>
    {
        private final Validation<T> m_validation;
        private final V m_value;
        private final boolean m_enabled;
        private boolean m_optional;
        private Failure m_lastFailure;

        Value(Validation<T> validation, V value, boolean enabled)
        {
            super(validation);
            m_validation = validation;
            m_value = value;
            m_enabled = enabled;
        }

        @Override
        public Validation<T> property(String name)
        {
            return m_validation.property(name);
        }

        @Override
        Failure fail(String check)
        {
            return m_validation.fail(check);
        }

        /**
         * Makes the value optional: a null value passes all the checks that follow.
         */
        public Value<T, V> optional()
        {
            m_optional = true;
            return this;
        }

        public Value<T, V> isNotNull()
        {
            return check(m_value != null, "isNotNull", true);
        }

        public Value<T, V> isNull()
        {
            return check(m_value == null, "isNull", true);
        }

        /**
         * Passes a string, collection, map or array that is not null and not empty.
         */
        public Value<T, V> isNotEmpty()
        {
            return check(m_value != null && !isEmptyValue(m_value), "isNotEmpty", true);
        }

        /**
         * Passes null and an empty string, collection, map or array.
         */
        public Value<T, V> isEmpty()
        {
            return check(m_value == null || isEmptyValue(m_value), "isEmpty", true);
        }

        public Value<T, V> isNonNegative()
        {
            return check(m_value instanceof Number && ((Number)m_value).doubleValue() >= 0, "isNonNegative", false);
        }

        /**
         * Passes when at least one of the values (see {@link Validation#oneOf(Object...)}) is not
         * null.
         */
        public Value<T, V> isDefined()
        {
            boolean defined = false;
            if (m_value instanceof Object[])
            {
                for (Object value : (Object[])m_value)
                    defined |= value != null;
            }
            else
            {
                defined = m_value != null;
            }
            return check(defined, "isDefined", true);
        }

        /**
         * Passes when the parser gives a constant of the enumeration for the value's text without
         * failing.
         */
        public <E extends Enum<E>> Value<T, V> isEnum(Class<E> type, Function<String, E> parser)
        {
            boolean valid;
            try
            {
                valid = m_value != null && type.isInstance(parser.apply(m_value.toString()));
            }
            catch (RuntimeException exception)
            {
                valid = false;
            }
            return check(valid, "isEnum", false);
        }

        /**
         * Passes when the condition holds.
         */
        public Value<T, V> verify(boolean condition)
        {
            return check(condition, "verify", false);
        }

        /**
         * Passes when the function, applied to the value, neither fails nor gives false.
         */
        public Value<T, V> verify(Function<? super V, ?> function)
        {
            return check(passes(function), "verify", false);
        }

        /**
         * Passes when the condition does not hold.
         */
        public Value<T, V> not(boolean condition)
        {
            return check(!condition, "not", false);
        }

        /**
         * Passes when the predicate, applied to the value, gives false.
         */
        public Value<T, V> not(Predicate<? super V> predicate)
        {
            boolean holds;
            try
            {
                holds = predicate.test(m_value);
            }
            catch (RuntimeException exception)
            {
                holds = true;
            }
            return check(!holds, "not", false);
        }

        /**
         * Gives the failure of the last check, if it failed, this message code and arguments.
         */
        public Value<T, V> withMessage(String code, Object... arguments)
        {
            if (m_lastFailure != null)
                m_lastFailure.setMessage(code, arguments);
            return this;
        }

        /**
         * Keeps the default message code of the last check, "validation.&lt;check&gt;".
         */
        public Value<T, V> withDefaultMessage()
        {
            return this;
        }

        private boolean passes(Function<? super V, ?> function)
        {
            try
            {
                return !Boolean.FALSE.equals(function.apply(m_value));
            }
            catch (RuntimeException exception)
            {
                return false;
            }
        }

        /**
         * Records a failure unless the checks are off, the value is optional and null, or the
         * check passed. A check of nulls runs on an optional null value too.
         */
        private Value<T, V> check(boolean passed, String name, boolean checksNull)
        {
            m_lastFailure = null;
            boolean skipped = !m_enabled || (m_optional && m_value == null && !checksNull);
            if (!skipped && !passed)
                m_lastFailure = fail(name);
            return this;
        }

        private static boolean isEmptyValue(Object value)
        {
            if (value instanceof CharSequence)
                return ((CharSequence)value).length() == 0;
            if (value instanceof Collection)
                return ((Collection<?>)value).isEmpty();
            if (value instanceof Map)
                return ((Map<?, ?>)value).isEmpty();
            if (value instanceof Object[])
                return ((Object[])value).length == 0;
            return false;
        }
    }
}
