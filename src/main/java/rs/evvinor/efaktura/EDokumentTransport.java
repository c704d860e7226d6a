/*
 * Sends outgoing e-invoice documents and lookup queries to an electronic invoicing API over one
 * shared HTTP client, and turns the JSON replies into small value classes. createTransport reads
 * the base URL and API key from parameters and builds the client, and it must run before any call,
 * since every request goes through that client. The upload methods each follow the same path: an
 * exporter builds UBL XML, a random request id and an optional sendToCir flag go into the query
 * string, post sends it, and eFaktura wraps the reply into an EDokument record. One Gson instance
 * with upper camel case naming is used for every request and response body.
 */
package rs.evvinor.efaktura;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

import rs.evvinor.db.PzDokument;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.EDokument;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Komitentparameter;
import rs.evvinor.db.entity.Uplata;
import rs.evvinor.db.entity.ZaduzenjeOdobrenje;
import rs.evvinor.exceptions.PzInfoException;
import rs.evvinor.globals.TipDokumentConfig;
import rs.evvinor.util.PzDateUtility;

public class EDokumentTransport
{
	/**
	 * Endpoint paths from Endpoints are appended to this, so it is expected to carry no trailing
	 * path of its own.
	 */
	private final String baseUri;
	/**
	 * Null until createHttpClient runs; get, post and isSendToCir all execute through it.
	 */
	private CloseableHttpClient client;
	private String apiKey;
	/**
	 * UPPER_CAMEL_CASE capitalises the first letter of each field name in JSON, so invoiceId is
	 * read from "InvoiceId" and CompanyID.vatNumber is written as "VatNumber".
	 */
	private Gson gson;
	
	/**
	 * Both parameters must be non-null, otherwise a PzInfoException names the missing one; any
	 * failure while building the client is rewrapped so callers see only PzInfoException.
	 */
	public static EDokumentTransport createTransport() throws PzInfoException
	{
		String baseUri = PzParameter.getParameterValue("EFAKTURA_API_URL");
		String apiKey = PzParameter.getParameterValue("EFAKTURA_API_KEY");
		
		if (baseUri == null)
			throw new PzInfoException("Nedostaje API URL");
		
		if (apiKey == null)
			throw new PzInfoException("Nedostaje API KEY");
		
		EDokumentTransport t = new EDokumentTransport(baseUri, apiKey);
		try { t.createHttpClient(); }
		catch(Exception e)
		{ throw new PzInfoException("Neuspela inicijalizacija http klijenta", e); }
		return t;
	}
	
	/**
	 * Builds no HTTP client, so an instance made directly with this constructor cannot send
	 * requests until createHttpClient has run.
	 */
	public EDokumentTransport(String baseUri, String apiKey)
	{
		this.baseUri = baseUri;
		this.apiKey = apiKey;
		gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
	}
	
	private void createHttpClient() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{	
		 // standard hostname verification
	      HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

	      // SSL socket factory with the default trust material, registered in a Registry
	      SSLContext sslContext = SSLContexts.createDefault();
	     
	      	SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,hostnameVerifier);
	      	
	        // Maps each URI scheme to a socket factory, so https goes through the verified SSL
	        // factory and plain http through an unencrypted socket.
	        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
	                .register("https", sslsf)
	                .register("http", new PlainConnectionSocketFactory())
	                .build();

	       int timeout = 30;
	       // The 30 seconds becomes 30000 ms, applied to opening the connection, to waiting for a
	       // connection from the manager, and to each socket read.
	       int timeoutMilliseconds=timeout * 1000;
	        RequestConfig config = RequestConfig.custom()
	              .setConnectTimeout(timeoutMilliseconds)
	              .setConnectionRequestTimeout(timeoutMilliseconds)
	              .setSocketTimeout(timeoutMilliseconds).build();
	      
	        
	       // The basic manager holds a single connection, so one transport serves one request at a
	       // time.
	       BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactoryRegistry);
	       client = HttpClients.custom()
	                    .setSSLSocketFactory(sslsf)
	                    .setConnectionManager(connectionManager)
	                    .setDefaultRequestConfig(config)
	                    .build();
	}
	
	/**
	 * Reads the whole body before checking the status, so the exception for any status other than
	 * 200 (even 201 or 204) carries the server's response text. On 200, the body is deserialized
	 * into the given Type, which lets callers ask for generic lists.
	 */
	public <T> T get(String endpoint, Type type) throws ClientProtocolException, IOException, PzInfoException
	{
		HttpGet get = new HttpGet(endpoint);
		get.addHeader("Accept", "application/json");
		get.setHeader("ApiKey", this.apiKey);
		HttpResponse httpResponse = client.execute(get);
		
		String responseString = readInputStreamToString(httpResponse.getEntity().getContent());
		if (httpResponse.getStatusLine().getStatusCode() != 200)
		{
			throw new PzInfoException("Slanje E-Fakture nije uspelo: "
						+ httpResponse.getStatusLine().toString()
						+ "\r\n" + responseString);
		}
		
		return gson.fromJson(responseString, type);
	}
	
	/**
	 * Sends content as a UTF-8 body with the caller's media type and the API key header. Only
	 * status 200 is accepted; the body is then parsed into responseClass with the shared upper
	 * camel case Gson.
	 */
	public <T> T post(String endpoint, String content, String mediaType, Class<T> responseClass) throws ClientProtocolException, IOException, PzInfoException
	{
		HttpPost post = new HttpPost(endpoint);
		
		post.addHeader("Content-Type", mediaType);
		post.setHeader("ApiKey", this.apiKey);
		post.setEntity(new StringEntity(content, StandardCharsets.UTF_8));
		
		HttpResponse httpResponse = client.execute(post);
		
		InputStream is = httpResponse.getEntity().getContent();
		String responseString = readInputStreamToString(is);
		System.out.println(responseString);
		if (httpResponse.getStatusLine().getStatusCode() != 200)
		{
			throw new PzInfoException("Slanje E-Fakture nije uspelo: "
				+ httpResponse.getStatusLine().toString()
				+ "\r\n" + responseString);
		}
		
		return gson.fromJson(responseString, responseClass); 
	}
	//*** uploadInvoice metoda prihvata i listu uplata ***/
	public EDokument uploadInvoice(Faktura f,List<Uplata> uplataList, EDokumentAttachments attachments) throws Exception
	{
		EFakturaExporter exporter = new EFakturaExporter(f,uplataList);
		exporter.setAdditionalDocumentReferences(attachments != null ? attachments.getReferences() : new ArrayList<>());
		exporter.init();
		String xml = exporter.toXML();
		
		String rq = UUID.randomUUID().toString();
		String requestId = "requestId=" + rq; 
		String sendToCir = "";		
		// Null when the customer has no JBKJS; sendToCir then stays empty, query skips it, and the
		// URL carries only the requestId.
		String cirParam = isSendToCir(f.getKomitent());
		if (cirParam != null)
		{
			sendToCir = "sendToCir=" + cirParam; 
		}
		
		
		InvoiceResponse response = post(this.baseUri + Endpoints.SALES_INVOICE + query(requestId, sendToCir), xml, 
						"application/xml", InvoiceResponse.class);
		
		return eFaktura(f, response, rq);
	}
	
	/**
	 * Same upload without attachments.
	 */
	public EDokument uploadInvoice(Faktura f, List<Uplata> uplataList) throws Exception
	{
		return uploadInvoice(f,uplataList, null);
	}
	
	/**
	 * Unlike the other uploads, this one always sends sendToCir=No and makes no registry lookup.
	 */
	public EDokument uploadAdvance(Faktura f) throws Exception
	{
		EAvansniRacunExporter exporter = new EAvansniRacunExporter(f);
		exporter.init();
		String xml = exporter.toXML();
		
		String rq = UUID.randomUUID().toString();
		String requestId = "requestId=" + rq;
		String sendToCir = "sendToCir=No";
		
		InvoiceResponse response = post(this.baseUri + Endpoints.SALES_INVOICE + query(requestId, sendToCir), xml, 
						"application/xml", InvoiceResponse.class);
		
		return eFaktura(f, response, rq);
	}
	
	public EDokument uploadCreditNote(ZaduzenjeOdobrenje z) throws Exception
	{
		EDokumentExporter<?,?> exporter = null;
		
		// Only the configured customer credit-approval type gets the approval exporter; every
		// other type is exported as a debit note. Both go to the same sales invoice endpoint.
		if (z.getTip().equals(TipDokumentConfig.get().KNJIZNO_ODOBRENJE_KUPCA))
			exporter = new EOdobrenjeExporter(z);
		else
			exporter = new EZaduzenjeExporter(z);
		
		exporter.init();
		String xml = exporter.toXML();
		
		String rq = UUID.randomUUID().toString();
		String requestId = "requestId=" + rq; 
		String sendToCir = "";		
		String cirParam = isSendToCir(z.getKomitent());
		if (cirParam != null)
		{
			sendToCir = "sendToCir=" + cirParam; 
		}
		
		InvoiceResponse response = post(this.baseUri + Endpoints.SALES_INVOICE + query(requestId, sendToCir), xml, 
						"application/xml", InvoiceResponse.class);
		
		return eFaktura(z, response, rq);
	}

	/**
	 * Returns null when the customer has no non-empty JBKJS parameter. Otherwise it queries the
	 * registry by appending the JBKJS to CIR_QUERY. This call does not use baseUri or the ApiKey
	 * header. A status other than 200 throws with a message telling the user to check the
	 * customer's data. A JSON "Crf" value of true gives "Yes"; false or a missing value gives
	 * "No".
	 */
	public String isSendToCir(Komitent k) throws ClientProtocolException, IOException, PzInfoException
	{
		Komitentparameter jbkjs = k.getKomitentparameter("JBKJS");
		
		if (jbkjs == null || StringUtils.isEmpty(jbkjs.getValue()))
			return null;

		// Imamo parametar JBKJS
		HttpGet get = new HttpGet(Endpoints.CIR_QUERY + jbkjs.getValue());
		get.setHeader("token", "YOUR_CIR_API_TOKEN");
		HttpResponse httpResponse = client.execute(get);
		System.out.println(httpResponse);
		if (httpResponse.getStatusLine().getStatusCode() != 200)
		{
			throw new PzInfoException("JBKJS broj kupca (" + jbkjs.getValue() + ") nije ispravan ili nije pronadjen \r\n"
					+ "u bazi Uprave za trezor. Proverite podatke kupca u sifarniku.");
		}
		JBBK jbbk = gson.fromJson(readInputStreamToString(httpResponse.getEntity().getContent()), JBBK.class);
		if (jbbk.isCrf()) return "Yes";
		
		return "No";
	}
	
	/**
	 * JBKJS is passed on only when present and non-empty, otherwise null.
	 */
	public boolean isCompanyRegistered(Komitent k) throws ClientProtocolException, IOException, PzInfoException
	{
		String pib = k.getPib();
		String mb = k.getMatBroj();
		String jbkjs = null;
		Komitentparameter p = k.getKomitentparameter("JBKJS");
		if (p != null && !StringUtils.isEmpty(p.getValue()))
			jbkjs = p.getValue();
		
		return isCompanyRegistered(pib, mb, jbkjs);
	}
	
	/**
	 * The constructor order is registration number, JBKJS, VAT number, so pib ends up as
	 * VatNumber. Gson leaves out null fields by default, so a null jbkjs sends no "Jbkjs" key at
	 * all.
	 */
	public boolean isCompanyRegistered(String pib, String mb, String jbkjs) throws ClientProtocolException, IOException, PzInfoException
	{
		CompanyID id = new CompanyID(mb, jbkjs, pib);
		CompanyRegisteredResponse response = post(baseUri + Endpoints.IS_COMPANY_REGISTERED, gson.toJson(id), 
					"application/json", CompanyRegisteredResponse.class);
		
		return response.geteFakturaRegisteredCompany();
	}
	
	public List<TaxExemption> getTaxExemptions() throws ClientProtocolException, IOException, PzInfoException
	{
		// The anonymous TypeToken subclass captures List<TaxExemption> as a runtime Type; the
		// serial warning comes from that anonymous class.
		@SuppressWarnings("serial")
		List<TaxExemption> exemptions = get(baseUri + Endpoints.TAX_EXEMPTIONS, 
				new TypeToken<List<TaxExemption>>() { }.getType());
		return exemptions;
	}
	
	/**
	 * Takes any PzDokument, so invoices and credit or debit notes share it. The record is marked
	 * "izlaz" with the flag true, and it keeps the request id and the full server reply serialized
	 * back to JSON.
	 */
	private EDokument eFaktura(PzDokument f, InvoiceResponse response, String requestId)
	{
		return new EDokument(f.getIdDok(), f.getKomitent().getSfrKomitent(), 
				f.getKomitent().getNaziv(), f.getOznDokumenta(), f.getTip(), "izlaz", f.getDatum(), true, 
				requestId, gson.toJson(response));
	}
	private String requestId(Faktura f) throws PzInfoException, UnsupportedEncodingException
	{
		if (f.getIdDok() == 0)
			throw new PzInfoException("Dokument nema ID");
		
		String requestId = "" + PzDateUtility.getCurrentYear() + "-" + f.getIdDok();
		return URLEncoder.encode(requestId, StandardCharsets.UTF_8.toString());
	}
	
	/**
	 * Joins the non-empty parameters with "?" first and "&" after. For example, ("requestId=abc",
	 * "") gives "?requestId=abc", and ("requestId=abc", "sendToCir=Yes") gives
	 * "?requestId=abc&sendToCir=Yes". No parameters gives "".
	 */
	private String query(String... params)
	{
		if (params == null || params.length == 0) return ""; 
		String query = "";
		for(int i = 0; i < params.length; i++)
		{
			if (params[i] == null || params[i].length() == 0)
				continue;
			
			query += query.length() == 0 ? "?" : "&";
			query += params[i];
		}
		
		return query;
	}
	
	/**
	 * Decodes the stream as UTF-8 one character at a time. Closing the content stream at the end
	 * also lets HttpClient release the connection for the next request.
	 */
	private String readInputStreamToString(InputStream is) throws IOException
	{
		StringBuilder textBuilder = new StringBuilder();
        Reader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        int c = 0;
        while ((c = reader.read()) != -1) {
            textBuilder.append((char) c);
        }
        is.close();
        return textBuilder.toString();
	}
	
	private static class Endpoints
	{
		/**
		 * Each path except CIR_QUERY is relative to baseUri. CIR_QUERY is an absolute URL that the
		 * JBKJS value is appended to.
		 */
		private static final String SALES_INVOICE = "/api/publicApi/sales-invoice/ubl";
		private static final String KJS_QUERY = "https://kjs.trezor.gov.rs/servis/";
		private static final String CIR_QUERY = "http://api.mydocuments.rs:8811/v1/company/jbbk/";
		private static final String TAX_EXEMPTIONS = "/api/publicApi/sales-invoice/getValueAddedTaxExemptionReasonList";
		private static final String IS_COMPANY_REGISTERED = "/api/publicApi/Company/CheckIfCompanyRegisteredOnEfaktura";
		
		
	}
	
	/**
	 * A GET request that can carry a body, which HttpGet cannot. URI.create throws
	 * IllegalArgumentException on a malformed address.
	 */
	public static class HttpGetWithEntity extends HttpEntityEnclosingRequestBase
	{
		public final static String METHOD_NAME = "GET"; 
		
		public HttpGetWithEntity(String uri)
		{
			super();
			setURI(URI.create(uri));
		}
		
		@Override
		public String getMethod()
		{
			return METHOD_NAME;
		}
	}
	
	/**
	 * Gson fills these fields by reflection from the registry reply, which is why they have only
	 * getters.
	 */
	@SuppressWarnings("unused")
	public static class JBBK
	{
		private String jbbk;
		private String pib;
		private String maticni;
		private String tip;
		private boolean crf;
		
		public String getJbbk()
		{
			return jbbk;
		}

		public String getPib()
		{
			return pib;
		}

		public String getMaticni()
		{
			return maticni;
		}

		public String getTip()
		{
			return tip;
		}

		public boolean isCrf()
		{
			return crf;
		}
	}
	
	/**
	 * The fields are already capitalised, so the upper camel case policy maps them to the JSON
	 * keys "Key", "Text" and "Category" unchanged.
	 */
	public static class TaxExemption
	{
		private String Key;
		private String Text;
		private String Category;
		
		public String getKey()
		{
			return Key;
		}
		public String getText()
		{
			return Text;
		}
		public String getCategory()
		{
			return Category;
		}
		
		
	}
	
	@SuppressWarnings("unused")
	public static class CompanyID
	{
		private String registrationNumber;
		private String jbkjs;
		private String vatNumber;
		
		public CompanyID() { }
		
		public CompanyID(String registrationNumber, String jbkjs, String vatNumber)
		{
			this.registrationNumber = registrationNumber;
			this.jbkjs = jbkjs;
			this.vatNumber = vatNumber;
		}

		public String getRegistrationNumber()
		{
			return registrationNumber;
		}

		public String getJbkjs()
		{
			return jbkjs;
		}

		public String getVatNumber()
		{
			return vatNumber;
		}
	}
	
	/**
	 * Read from the JSON key "EFakturaRegisteredCompany"; when that key is absent, the result
	 * stays false.
	 */
	public static class CompanyRegisteredResponse
	{
		private boolean eFakturaRegisteredCompany;
		
		
		public boolean geteFakturaRegisteredCompany()
		{
			return eFakturaRegisteredCompany;
		}
	}
	
	/**
	 * Ids are null for any key the server leaves out of its reply.
	 */
	public static class InvoiceResponse
	{
		private String invoiceId;
		private String purchaseInvoiceId;
		private String salesInvoiceId;
		public String getInvoiceId()
		{
			return invoiceId;
		}
		public String getPurchaseInvoiceId()
		{
			return purchaseInvoiceId;
		}
		public String getSalesInvoiceId()
		{
			return salesInvoiceId;
		}
	}

	/**
	 * Keeps the original exception as its cause.
	 */
	public static class EDokumentTransportException extends Exception
	{
		private static final long serialVersionUID = -8033353669122968483L;

		public EDokumentTransportException(String message, Exception e)
		{
			super(message, e);
		}
	}
	
}
