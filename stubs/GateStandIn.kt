/*
 * Stand-in for the payment gate's HTTP API, so that LavaTop and the examples can run on a machine
 * that cannot reach the gate. It is not the gate: it serves the products of a catalogue file and
 * keeps the invoices it is sent in memory. Invoices are never paid; their status stays NEW.
 *
 * Start: GateStandInKt [port, default 8090] [catalogue, default stubs/catalogue.json]
 */
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

@Serializable
data class CataloguePrice(val amount: Int, val currency: String, val periodicity: String)

@Serializable
data class CatalogueOffer(
    val id: String,
    val name: String,
    val description: String? = null,
    val prices: List<CataloguePrice>,
)

@Serializable
data class CatalogueProduct(
    val id: String,
    val title: String,
    val description: String? = null,
    val type: String,
    val visible: Boolean = true,
    val createdAt: String,
    val offers: List<CatalogueOffer>,
)

@Serializable
private class InvoiceRequest(
    val email: String = "",
    val offerId: String = "",
    val currency: String = "",
    val periodicity: String? = null,
    val clientUtm: JsonObject? = null,
)

private class Invoice(
    val id: String,
    val product: CatalogueProduct,
    val offer: CatalogueOffer,
    val price: CataloguePrice,
    val email: String,
    val createdAt: String,
    val clientUtm: JsonObject?,
) {
    @Volatile var cancelledAt: String? = null
    val recurring get() = price.periodicity != "ONE_TIME"
}

private val json = Json { ignoreUnknownKeys = true }

fun loadCatalogue(path: String): List<CatalogueProduct> = json.decodeFromString(File(path).readText())

class GateStandIn(private val products: List<CatalogueProduct>) {
    private val invoices = CopyOnWriteArrayList<Invoice>()

    fun start(port: Int, wait: Boolean = false): ApplicationEngine =
        embeddedServer(Netty, port = port, host = "localhost") {
            intercept(ApplicationCallPipeline.Plugins) {
                // Any non-blank X-Api-Key passes, and the key is never matched to an account, so
                // every key sees the same products and invoices; the real gate checks its keys, so
                // a key that works here can still be refused there.
                if (call.request.headers["X-Api-Key"].isNullOrBlank()) {
                    call.respondText("Missing API key", status = HttpStatusCode.Unauthorized)
                    finish()
                }
            }
            routing {
                get("/api/v2/products") {
                    val query = call.request.queryParameters
                    val items = products.filter { product ->
                        (query["productTypes"]?.let { it == product.type } ?: true) &&
                            (query["contentCategories"]?.let { it == "PRODUCT" } ?: true) &&
                            when (query["feedVisibility"]) {
                                "ONLY_VISIBLE" -> product.visible
                                "ONLY_HIDDEN" -> !product.visible
                                else -> true
                            } &&
                            (query["beforeCreatedAt"]?.let { Instant.parse(product.createdAt) < Instant.parse(it) } ?: true)
                    }
                    call.respondJson(buildJsonObject { put("items", json.encodeToJsonElement(items)) })
                }
                get("/api/v2/products/{id}") {
                    val product = products.find { it.id == call.parameters["id"] }
                        ?: return@get call.respond(HttpStatusCode.NotFound)
                    call.respondJson(json.encodeToJsonElement(product) as JsonObject)
                }
                post("/api/v2/invoice") {
                    val request = json.decodeFromString<InvoiceRequest>(call.receiveText())
                    val periodicity = request.periodicity ?: "ONE_TIME"
                    val product = products.find { p -> p.offers.any { it.id == request.offerId } }
                    val offer = product?.offers?.find { it.id == request.offerId }
                    val price = offer?.prices?.find { it.currency == request.currency && it.periodicity == periodicity }
                    val error = when {
                        request.email.isBlank() -> "email is required"
                        offer == null -> "Offer ${request.offerId} not found"
                        price == null -> "Offer ${request.offerId} has no $periodicity price in ${request.currency}"
                        else -> null
                    }
                    if (error != null) return@post call.respondError(error)
                    val invoice = Invoice(
                        UUID.randomUUID().toString(), product!!, offer!!, price!!, request.email,
                        Instant.now().toString(), request.clientUtm,
                    )
                    invoices.add(invoice)
                    call.respondJson(
                        buildJsonObject {
                            put("id", invoice.id)
                            put("status", "NEW")
                            put("amountTotal", buildJsonObject {
                                put("currency", price.currency)
                                put("amount", price.amount)
                            })
                            put("paymentUrl", "${call.baseUrl()}/pay/${invoice.id}")
                        },
                    )
                }
                get("/api/v1/invoices/{id}") {
                    val invoice = invoices.find { it.id == call.parameters["id"] }
                        ?: return@get call.respond(HttpStatusCode.NotFound)
                    call.respondJson(
                        buildJsonObject {
                            put("id", invoice.id)
                            put("type", if (invoice.recurring) "RECURRING" else "ONE_TIME")
                            put("datetime", invoice.createdAt)
                            put("status", "NEW")
                            put("receipt", buildJsonObject {
                                put("amount", invoice.price.amount.toDouble())
                                put("currency", invoice.price.currency)
                                put("fee", 0.0)
                            })
                            put("buyer", buildJsonObject {
                                put("email", invoice.email)
                                put("cardMask", "")
                            })
                            put("product", buildJsonObject {
                                put("name", invoice.product.title)
                                put("offer", invoice.offer.name)
                            })
                            put("clientUtm", invoice.clientUtm ?: JsonObject(emptyMap()))
                            if (invoice.recurring) {
                                val cancelledAt = invoice.cancelledAt
                                put("subscriptionStatus", if (cancelledAt == null) "ACTIVE" else "CANCELLED")
                                if (cancelledAt != null) put("subscriptionDetails", buildJsonObject { put("cancelledAt", cancelledAt) })
                            }
                        },
                    )
                }
                get("/api/v1/sales/") { call.respondSales(invoices) }
                get("/api/v1/sales/{productId}") {
                    call.respondSales(invoices.filter { it.product.id == call.parameters["productId"] })
                }
                get("/api/v1/donate") {
                    val digest = MessageDigest.getInstance("SHA-256").digest(call.request.headers["X-Api-Key"]!!.toByteArray())
                    val account = digest.take(8).joinToString("") { "%02x".format(it) }
                    call.respondJson(buildJsonObject { put("url", "${call.baseUrl()}/donate/$account") })
                }
                delete("/api/v1/subscriptions") {
                    val contractId = call.request.queryParameters["contractId"]
                    val email = call.request.queryParameters["email"]
                    if (contractId.isNullOrBlank() || email.isNullOrBlank()) {
                        return@delete call.respondError("contractId and email are required")
                    }
                    val invoice = invoices.find { it.id == contractId && it.email == email && it.recurring }
                        ?: return@delete call.respond(HttpStatusCode.NotFound)
                    invoice.cancelledAt = Instant.now().toString()
                    call.respond(HttpStatusCode.NoContent)
                }
            }
        }.start(wait = wait)

    private suspend fun ApplicationCall.respondSales(sales: List<Invoice>) {
        val page = request.queryParameters["page"]?.toIntOrNull() ?: 1
        val perPage = request.queryParameters["perPage"]?.toIntOrNull() ?: 10
        val items = sales.drop((page - 1) * perPage).take(perPage).map { invoice ->
            buildJsonObject {
                put("id", invoice.id)
                put("offerId", invoice.offer.id)
                put("email", invoice.email)
                put("amount", invoice.price.amount)
                put("currency", invoice.price.currency)
                put("status", "NEW")
                put("createdAt", invoice.createdAt)
            }
        }
        respondJson(
            buildJsonObject {
                put("items", json.encodeToJsonElement(items))
                put("total", sales.size)
                put("page", page)
                put("perPage", perPage)
            },
        )
    }
}

private fun ApplicationCall.baseUrl() = "http://${request.host()}:${request.port()}"

private suspend fun ApplicationCall.respondJson(body: JsonObject) =
    respondText(body.toString(), ContentType.Application.Json)

private suspend fun ApplicationCall.respondError(error: String) =
    respondText(
        buildJsonObject {
            put("error", error)
            put("timestamp", Instant.now().toString())
        }.toString(),
        ContentType.Application.Json,
        HttpStatusCode.BadRequest,
    )

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8090
    val catalogue = args.getOrNull(1) ?: "stubs/catalogue.json"
    println("Gate stand-in on http://localhost:$port with the catalogue $catalogue")
    GateStandIn(loadCatalogue(catalogue)).start(port, wait = true)
}
