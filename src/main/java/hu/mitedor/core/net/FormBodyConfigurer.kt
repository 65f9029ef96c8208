/*
 * Turns a form-building lambda into a request configurer: invoking it on a request builder
 * installs a URL-encoded form body built from that lambda.
 */
package hu.mitedor.core.net

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.setBody
import io.ktor.http.ParametersBuilder
import io.ktor.http.parameters

/**
 * Installs an `application/x-www-form-urlencoded` body built from [form] on the request.
 */
class FormBodyConfigurer(private val form: ParametersBuilder.() -> Unit) :
    (HttpRequestBuilder) -> Unit {

    override fun invoke(call: HttpRequestBuilder) {
        // The parameters are built anew on each invoke.
        val content = FormDataContent(parameters(form))
        call.setBody(content)
    }
}
