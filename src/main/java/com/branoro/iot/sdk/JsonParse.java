/*
 * Builds an object of a given class by reflection and fills its declared fields from JSON keys
 * with the same names. fromJson creates the instance, reads each field's value according to its
 * JSON kind, and recurses for nested objects and for arrays of objects, passing the object under
 * construction as outer instance so nested non-static classes can be created. Scalar values are
 * parsed from their text into the field's type. Any exception, from reflection or from parsing, is
 * rethrown unchanged.
 */
package com.branoro.iot.sdk;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 使用Json格式数据转化为相应的实体
 */
public final class JsonParse {

    /**
     *
     * @param jsonObject
     *            属性值json对象
     * @param classType
     *            属性值类型
     * @param instance
     *            内部类属性的外部类实例
     * @return 属性值实体
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(JSONObject jsonObject, Class<T> classType, T instance) {
        try {
            Object result = null;
            String className = classType.getName();
            boolean isInnerClass = false;
            // A '$' in the name marks a nested class. A non-static one is built through its first
            // declared constructor with an outer instance; a static one like a top-level class.
            int dollarIndex = className.lastIndexOf("$");
            if (dollarIndex != -1 && !Modifier.isStatic(classType.getModifiers())) {
                isInnerClass = true;
            }

            // 创建属性值实体
            if (isInnerClass) {
                // Takes the first declared constructor and passes only the outer instance, so the
                // inner class is expected to have one constructor with no other parameters.
                Constructor<?> constructor = classType.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                String outClassName = className.substring(0, dollarIndex);
                // When the given instance is null or not of the outer class, a new outer object is
                // made through the outer class's no-argument constructor.
                if (instance == null || !(instance.getClass().getName().equals(outClassName))) {
                    // 外部类
                    Class<?> parentClass = Class.forName(outClassName);
                    instance = (T) parentClass.newInstance();
                }
                result = constructor.newInstance(instance);
            } else {
                // Needs an accessible no-argument constructor; otherwise the reflection error is
                // rethrown.
                result = classType.newInstance();
            }

            // 获取所有属性
            Field[] fields = classType.getDeclaredFields();

            // Only fields declared on classType are filled, not inherited ones. Fields without a
            // matching key, or whose value is JSON null, keep their defaults.
            for (Field field : fields) {
                String fieldName = field.getName();
                Class<?> fieldClassType = field.getType();
                //若属性类型为集合，泛型
                Class<?> genericClassType = null;
                Type genericType = field.getGenericType();
                if (genericType instanceof ParameterizedType) {
                    ParameterizedType pt = (ParameterizedType) genericType;
                    Type[] actualTypeArguments = pt.getActualTypeArguments();
                    // Only a single type argument is kept, as in List<Item>; it must be a plain
                    // class, since a wildcard or nested generic fails the cast and throws.
                    if (actualTypeArguments != null && actualTypeArguments.length == 1) {
                        genericClassType = (Class<?>) actualTypeArguments[0];
                    }
                }

                // 由属性名称获取属性值
                if (jsonObject.isNull(fieldName)) {
                    continue;
                }
                Object fieldValue = null;

                // The value's JSON type picks the branch: object, array, or else a scalar read
                // from its string form.
                Object jsonValue = jsonObject.get(fieldName);
                String fieldStrValue = jsonValue.toString();

                if (jsonValue instanceof JSONObject) {
                    //对象
                    fieldValue = fromJson(jsonObject.getJSONObject(fieldName), (Class<Object>) fieldClassType, result);
                } else if (jsonValue instanceof JSONArray) {
                    //数组
                    JSONArray jsonArray = jsonObject.getJSONArray(fieldName);
                    // Each element is read as a JSON object and built as the field's type
                    // argument; an empty array leaves the field unset, and the field must accept
                    // an ArrayList.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        ArrayList<Object> fieldValueList = new ArrayList<Object>();
                        for (int j = 0; j < jsonArray.length(); j++) {
                            Object obj = fromJson(jsonArray.getJSONObject(j), (Class<Object>) genericClassType, result);
                            if (obj != null) {
                                fieldValueList.add(obj);
                            }
                        }
                        fieldValue = fieldValueList;
                    }
                } else {
                    // Parsing goes through the text, so JSON 5 or "5" both fill an int field,
                    // while 5.5 throws NumberFormatException.
                    if (fieldClassType == String.class) {
                        fieldValue = fieldStrValue;
                    } else if ((fieldClassType == int.class) || (fieldClassType == Integer.class)) {
                        fieldValue = Integer.parseInt(fieldStrValue);
                    } else if ((fieldClassType == float.class) || (fieldClassType == Float.class)) {
                        fieldValue = Float.parseFloat(fieldStrValue);
                    } else if ((fieldClassType == double.class) || (fieldClassType == Double.class)) {
                        fieldValue = Double.parseDouble(fieldStrValue);
                    } else if ((fieldClassType == boolean.class) || (fieldClassType == Boolean.class)) {
                        // Any text other than true, in any letter case, gives false.
                        fieldValue = Boolean.parseBoolean(fieldStrValue);
                    } else if ((fieldClassType == long.class) || (fieldClassType == Long.class)) {
                        fieldValue = Long.parseLong(fieldStrValue);
                    } else if (fieldClassType == BigDecimal.class) {
                        fieldValue = new BigDecimal(fieldStrValue);
                    } else if (fieldClassType == BigInteger.class) {
                        fieldValue = new BigInteger(fieldStrValue);
                    } else {
                        // Types such as char, short or byte land here; the field keeps its
                        // default.
                        Logger.logError("JsonParse", "no support classType : " + fieldClassType);
                    }
                }

                //设置字段值
                if (fieldValue != null) {
                    // Lets private fields be written.
                    field.setAccessible(true);
                    field.set(result, fieldValue);
                }
            }

            return (T) result;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
