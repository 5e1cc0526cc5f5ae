/*
 * Sets one property of an object by field name through its setter, turning a JSON string into a
 * list or a map when the field's generic type asks for one. setProperty finds the field declared
 * on the object's runtime class and the matching "set" method that takes exactly the field's type.
 * It then canonicalizes the field's generic type with Gson's internal helpers to choose a path.
 * List fields are filled through ObjectMapper.bindModelList, Map fields through
 * JsonUtils.getMapFromJsonString, and any other field gets the value unchanged.
 */
package com.galmera.offline.gameplus.utils.json;

import com.galmera.offline.gameplus.utils.JsonUtils;
import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class ModelReflector {
    /**
     * Only the first character is upper-cased, so "userName" gives "getUserName"; an empty name
     * makes substring(0, 1) throw StringIndexOutOfBoundsException.
     */
    public static String getGetterName(String fieldName) {
        return "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }

    public static String getSetterName(String fieldName) {
        return "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }

    public static Object setProperty(Object object, String field, Object value) {
        Class<?> clazz = object.getClass();

        Object result = null;

        try {
            // Both lookups see only members declared on the runtime class itself, not inherited
            // ones. A JSON key with no matching field raises NoSuchFieldException, which is
            // ignored, so the method returns null.
            Field fld = clazz.getDeclaredField(field);
            Method setter = clazz.getDeclaredMethod(getSetterName(fld.getName()), fld.getType());

            Type type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(fld.getGenericType()));
            if (type instanceof ParameterizedType) {
                //json array
                if (List.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
                    // The element type is cast to Class, so List<Item> binds Item objects. A
                    // parameterized element such as List<List<Item>> fails the cast and ends in
                    // the general catch, which prints the trace and returns null.
                    Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
                    // The value must be a String holding a JSON array, and the result is whatever
                    // the setter returns, which is null for a void setter.
                    return setter.invoke(object, ObjectMapper.bindModelList((String) value, (Class<?>) elementType));
                }

                //json object
                else if (Map.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
                    Class<?> keyType = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
                    return setter.invoke(object, JsonUtils.getMapFromJsonString((String) value));
                }
            }
            // The value reaches the setter unconverted. If the setter's parameter type cannot take
            // the value, for example a String for an int field, invoke throws
            // IllegalArgumentException, which is printed, and null is returned.
            result = setter.invoke(object, value);
        } catch (NoSuchFieldException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
