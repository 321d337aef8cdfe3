package velox.api.layer1.datastructure.treestruct.serializers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the serializer that stores the annotated event class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomSerializerClass {
    Class<? extends CustomSerializer> a();
}
