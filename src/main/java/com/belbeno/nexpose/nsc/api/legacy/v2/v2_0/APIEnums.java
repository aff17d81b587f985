package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0;

import com.belbeno.nexpose.nsc.api.legacy.v2.APIRequestException;

/**
 * Reads enum constants from the values of 2.0 API requests; case is ignored.
 */
public final class APIEnums
{
  private APIEnums()
  {
  }

  /**
   * @return whether the value names a constant of the enum.
   */
  public static <E extends Enum<E>> boolean isInEnum(String value, Class<E> enumClass)
  {
    return find(value, enumClass) != null;
  }

  /**
   * @return the constant that the value names.
   * @throws APIRequestException when it names none.
   */
  public static <E extends Enum<E>> E getEnum(String value, Class<E> enumClass)
  {
    return getEnum(enumClass.getSimpleName(), value, enumClass);
  }

  /**
   * @param parameter the request parameter that carries the value, named in the error.
   * @return the constant that the value names.
   * @throws APIRequestException when it names none.
   */
  public static <E extends Enum<E>> E getEnum(String parameter, String value, Class<E> enumClass)
  {
    E constant = find(value, enumClass);
    if (constant == null)
      throw new APIRequestException("The value " + value + " is not acceptable.",
                                    APIRequestException.ErrorCode.INVALID_VALUE, parameter);
    return constant;
  }

  private static <E extends Enum<E>> E find(String value, Class<E> enumClass)
  {
    if (value == null)
      return null;
    for (E constant : enumClass.getEnumConstants())
    {
      if (constant.name().equalsIgnoreCase(value) || constant.toString().equalsIgnoreCase(value))
        return constant;
    }
    return null;
  }
}
