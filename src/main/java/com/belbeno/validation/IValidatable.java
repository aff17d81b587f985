package com.belbeno.validation;

/**
 * An object that can check its own values.
 *
 * @param <T> The type of the object.
 */
public interface IValidatable<T>
{
    /**
     * Returns the checks of the object's values, already run; {@link Validation#enforce()} fails
     * when one of them failed.
     */
    Validation<T> validation();

    /**
     * Enforces the checks of {@link #validation()}.
     *
     * @return This object.
     * @throws ValidationException When one of the checks failed.
     */
    @SuppressWarnings("unchecked")
    default T validate() throws ValidationException
    {
        validation().enforce();
        return (T) this;
    }
}
