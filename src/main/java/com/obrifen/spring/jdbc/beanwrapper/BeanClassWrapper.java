/*
 * Describes a bean class for row mapping. It holds the no-argument constructor and one Property
 * for each writable field of the class and its superclasses. Each Property knows which column
 * names it matches, case-insensitively. It also knows whether it is scalar or an aggregate fed
 * from prefixed columns, and how to write a value: through a setter, a custom-named method, or the
 * field itself. The wrapper also reports whether any field is an aggregate.
 */
package com.obrifen.spring.jdbc.beanwrapper;

import com.obrifen.spring.jdbc.JdbcHelper;
import com.obrifen.spring.jdbc.annotation.ColumnMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * @param <T>
 */
@SuppressWarnings("unused")
public class BeanClassWrapper<T> {

    /**
     * The modifier flags are distinct bits, so the sum acts as a mask: a field with any of these
     * bits set is skipped.
     */
    static final int NOT_WRITABLE_FIELD = Modifier.FINAL + Modifier.STATIC + Modifier.NATIVE;

    static final int NOT_ACCESSIBLE_METHOD = Modifier.STATIC + Modifier.NATIVE;

    private Class<T> beanClass;
    private Constructor<T> constructor;
    private Property[] fieldProperties;
    private boolean hasAggregateField = false;

    BeanClassWrapper(Class<T> forClass) {
        this.beanClass = forClass;

        try {
            constructor = this.beanClass.getDeclaredConstructor();
            // setAccessible lets private no-argument constructors create instances.
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        /*
         * register fields of the class and its superclasses
         */
        registerFields();
    }

    void registerFields() {
        List<Property> properties = new ArrayList<Property>();

        Class<?> targetClass = beanClass;
        Field[] declaredFields = null;
        Field field = null;
        Property fieldProperty = null;
        // The walk stops before Object. The subclass's fields come first, then each superclass's
        // in turn.
        while (targetClass != Object.class) {
            declaredFields = targetClass.getDeclaredFields();
            for (int i = 0, n = declaredFields.length; i < n; i++) {
                field = declaredFields[i];
                if ((field.getModifiers() & NOT_WRITABLE_FIELD) != 0) {
                    // CANNOT write to field
                    continue;
                }
                fieldProperty = new Property(field);
                if (fieldProperty.isAggregateType) {
                    hasAggregateField = true;
                }
                properties.add(fieldProperty);
            }
            targetClass = targetClass.getSuperclass();
        }
        // getFieldProperties returns this same array, not a copy.
        this.fieldProperties = properties.toArray(new Property[properties.size()]);
    }

    public T newBeanInstance() throws Exception {
        // Without a no-argument constructor, the lookup again throws NoSuchMethodException naming the class.
        return (constructor != null ? constructor : beanClass.getDeclaredConstructor()).newInstance();
    }

    public Property[] getFieldProperties() {
        return fieldProperties;
    }

    public boolean hasAggregateFields() {
        return hasAggregateField;
    }

    public static class Property {
        private String name;
        private Field field;
        private Method setter;
        private Class<?> type;
        private boolean isScalarType = true;
        private boolean isAggregateType = false;
        private String customSetter = null;
        private String aggregatePrefix;
        /**
         * Every entry is lower-cased, so lookups in match ignore case.
         */
        private Set<String> fieldAliases = new HashSet<String>();

        Property(Field field) {
            this.field = field;
            this.field.setAccessible(true);

            this.name = field.getName();
            this.type = field.getType();
            this.isScalarType = JdbcHelper.isScalarType(this.type);

            // A field's own name always matches. For example, userName matches column "USERNAME",
            // but "user_name" needs an alias.
            this.fieldAliases.add(this.name.toLowerCase(Locale.ENGLISH));

            // The default setter name comes from the field name: "name" becomes "setName".
            String setter = "set" + Character.toUpperCase(this.name.charAt(0)) + this.name.substring(1);

            if (field.isAnnotationPresent(ColumnMap.class)) {
                ColumnMap fieldColumn = field.getAnnotation(ColumnMap.class);
                String[] aliases = fieldColumn.alias();
                if (aliases == null || aliases.length == 0) {
                    aliases = fieldColumn.aliases();
                }
                this.addAlias(aliases);

                // An explicit prefix makes the field an aggregate. Otherwise an annotated field
                // that is neither scalar nor an enum gets "fieldName." as its prefix, such as
                // "address." for field address. Fields without the annotation are never aggregate.
                if (!JdbcHelper.isEmpty(fieldColumn.aggregatePrefix())) {
                    this.aggregatePrefix = fieldColumn.aggregatePrefix();
                    this.isAggregateType = true;
                } else if (!isScalarType && !type.isEnum()) {
                    this.aggregatePrefix = this.name + '.';
                    this.isAggregateType = true;
                }

                if (!JdbcHelper.isEmpty(fieldColumn.setter())) {
                    // customSetter is kept because setValue uses it to skip enum conversion and as
                    // a fallback lookup.
                    setter = customSetter = fieldColumn.setter();
                }
            }

            try {
                // This lookup needs a method declared in the field's own class whose parameter
                // type is exactly the field type. A static match is ignored.
                Method m = field.getDeclaringClass().getDeclaredMethod(setter, this.type);
                if ((m.getModifiers() & NOT_ACCESSIBLE_METHOD) == 0) {
                    this.setter = m;
                    this.setter.setAccessible(true);
                }
            } catch (NoSuchMethodException ex) {
                // Only a custom setter name gets this second search, over the public methods,
                // inherited ones included. The first one taking a single scalar parameter wins. A
                // default-named setter with no exact match leaves setter null, so values go
                // straight to the field.
                if (customSetter != null) {
                    Method[] methods = field.getDeclaringClass().getMethods();

                    for (Method m : methods) {
                        if (m.getName().equals(customSetter)
                            && m.getParameterTypes() != null
                            && m.getParameterTypes().length == 1
                            && JdbcHelper.isScalarType(m.getParameterTypes()[0])
                            && (m.getModifiers() & NOT_ACCESSIBLE_METHOD) == 0) {

                            this.setter = m;
                            this.setter.setAccessible(true);
                            return;
                        }
                    }
                }
            } catch (SecurityException se) {
                // do nothing
            }
        }

        public void setValue(Object instance, Object value) {
            Object parsedVal = value;
            // Without a custom setter, an enum value is converted with valueOf, so "ACTIVE"
            // becomes Status.ACTIVE. An unknown name or a non-String value becomes null.
            if (this.type.isEnum() && this.customSetter == null) {
                try {
                    parsedVal = this.type.getMethod("valueOf", String.class).invoke(null, value);
                } catch (Exception e) {
                    parsedVal = null;
                }
            }
            if (this.setter != null) {
                try {
                    // If the setter call throws, the code tries customSetter with the value's
                    // runtime class. That lookup also throws when there is no custom name or the
                    // value is null, and then the field is written directly. A final failure
                    // leaves the field unchanged.
                    this.setter.invoke(instance, parsedVal);
                } catch (Exception e) {
                    try {
                        Method m = field.getDeclaringClass().getDeclaredMethod(customSetter, parsedVal.getClass());
                        if ((m.getModifiers() & NOT_ACCESSIBLE_METHOD) == 0) {
                            m.setAccessible(true);
                            m.invoke(instance, parsedVal);
                        }
                    } catch (Exception ex) {
                        try {
                            this.field.set(instance, parsedVal);
                        } catch (Exception ex2) {
                            // do nothing
                        }
                    }
                }
            } else {
                try {
                    // Without a setter, the value goes straight into the field. A type mismatch is
                    // ignored and the field keeps its old value.
                    this.field.set(instance, parsedVal);
                } catch (Exception ex) {
                    // do nothing
                }
            }
        }

        void addAlias(String... aliases) {
            if (aliases != null && aliases.length > 0) {
                for (String alias : aliases) {
                    // Lower-casing with Locale.ENGLISH keeps matching independent of the default
                    // locale.
                    this.fieldAliases.add(alias.toLowerCase(Locale.ENGLISH));
                }
            }
        }

        Class<?> getType() {
            return this.type;
        }

        boolean match(String columnName) {
            // A null column name never matches.
            return columnName != null ? this.fieldAliases.contains(columnName.toLowerCase(Locale.ENGLISH)) : false;
        }

        String getAggregatePrefix() {
            return this.aggregatePrefix;
        }

        boolean isScalarType() {
            return this.isScalarType;
        }

        boolean isAggregateType() {
            return this.isAggregateType;
        }

        @Override
        public String toString() {
            // The declaring class is included so that fields with the same name in a class and its
            // superclass can be told apart.
            return "Property [name=" + this.field.getDeclaringClass().getName() + "#" + this.name + "<" + this.type.getName() + ">]";
        }
    }
}
