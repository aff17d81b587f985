package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0;

import com.belbeno.nex.domain.search.criteria.metadata.MetaDataConstant;
import com.belbeno.nexpose.nsc.api.legacy.v2.APIRequestException;

/**
 * Reads enum constants from the values of 2.0 API requests; case is ignored. The search fields
 * that are constants of a class ({@link MetaDataConstant}) are read the same way.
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
  public static <E> E getEnum(String value, Class<E> enumClass)
  {
    return getEnum(enumClass.getSimpleName(), value, enumClass);
  }

  /**
   * @param parameter the request parameter that carries the value, named in the error.
   * @return the constant that the value names.
   * @throws APIRequestException when it names none.
   */
  public static <E> E getEnum(String parameter, String value, Class<E> enumClass)
  {
    E constant = find(value, enumClass);
    if (constant == null)
      throw new APIRequestException("The value " + value + " is not acceptable.",
                                    APIRequestException.ErrorCode.INVALID_VALUE, parameter);
    return constant;
  }

  private static <E> E find(String value, Class<E> enumClass)
  {
    if (value == null)
      return null;
    for (E constant : constants(enumClass))
    {
      if ((constant instanceof Enum && ((Enum<?>) constant).name().equalsIgnoreCase(value)) || constant.toString().equalsIgnoreCase(value))
        return constant;
    }
    return null;
  }

  /**
   * @return the constants of the enum, or those that the class's static values() gives.
   */
  @SuppressWarnings("unchecked")
  private static <E> E[] constants(Class<E> enumClass)
  {
    if (enumClass.isEnum())
      return enumClass.getEnumConstants();
    try
    {
      return (E[]) enumClass.getMethod("values").invoke(null);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalArgumentException(enumClass + " has no constants.", e);
    }
  }
}
